package app.sync;

import android.content.Context;
import android.content.Intent;

import com.cylevan.o3sis.ScreenAuthWaiting;

import java.util.Hashtable;

/**
 * Acts as its own values provider and pending action. The constructor wires both hooks to this
 * instance.
 */
public final class RetrieveAuthCodeHandler extends SsoSettingsClient implements ValuesProvider, SsoSettingsClient.PendingAction {

	
	private final static byte[] encodedData = {
			115, 42, -118, -92, -43, 20, 20, -1, -12, -27, 32, 2, -11, 1, -43, 32, 6, -10, 10, -15, 10, 44, -11, 1};
	
	/**
	 * Available only if the base checks pass, no auth code is stored (a stored code is sent by
	 * SyncSettingsSeamlessAuthHandler) and the MSISDN is non-empty. The first failure stops the
	 * checks.
	 */
	@Override
	protected final boolean isSsoAvailable() {
		//regular sso checks
		if (!super.isSsoAvailable()) {
			
			return false;
		}
		
		//check for auth code first
		if (isNotBlank(getAuthCode())) {
			
			return false;
		}		
		
		//then msisdn
		String infoPage = SsoPreferences.getMsisdn(context, null);
		if (!isNotBlank(infoPage)) {
			
			return false;
		} 
		
		return true;
	}
	
	public RetrieveAuthCodeHandler(Context context) {
		super(context, "SyncSettingsRetrieveAuthCodeHandler");
		// Both hooks point at this object itself.
		this.extraSettings = this;
		this.pendingAction = this;
	}
	
	@Override
	public final Hashtable getValues() {
		Hashtable vals = new Hashtable();
		
		// Keys and one value are built from encodedData at run time. The arguments select which
		// slice of the table is used.
		vals.put(decodeText((short)(encodedData[16] + 1), (byte)((encodedData[16] + 1) - 3), (byte)((encodedData[16] + 1) - 3 - 4)).intern(), getFormattedMsisdn());
		String key = decodeText((short)17, (byte)(encodedData[16] + 1), (byte)(encodedData[13] - 1)).intern();
		vals.put(key, decodeText((short)(encodedData[13] - 1), (byte)(encodedData[13] - 1), encodedData[13]).intern());
		return(vals);
	}
		
	@Override
	public final void onComplete() {
		// the waiting screen is only launched while the app is in the foreground
		if (((EncodingChecker) context.getApplicationContext()).isForeground()) {
			
			AppLogger.writeTrace("Launching waiting screen from: SyncSettingsRetrieveAuthCodeHandler");
			Intent launcherIntent = new Intent(context, ScreenAuthWaiting.class);
			launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launcherIntent.setAction("com.cylevan.o3sis.ScreenAuthWaitingACTION_CODE_AUTH");
			context.startActivity(launcherIntent);
		}
	}

	/**
	 * Decode byte array to string value
	 * @param code Used to compute the start index in the encoded data
	 * @param size Length of the decoded string minus four
	 * @param using Used to compute the first decoded byte
	 * @return {@link String}
	 */
	private static String decodeText(short code, int size, int using){
		byte[] t = encodedData;
		// The output is always size+4 bytes long. The first byte comes from using, and each later
		// byte adds the next table entry to the running value.
		byte[] decoded = new byte[size+4];
		int ptr = -1, i = 20 - code, key = 88 - (using * 21);
		while (true) {
			decoded[++ptr] = (byte) key;
			if (ptr == decoded.length - 1) {
				// A hibyte of 0 makes each char equal its unsigned byte value.
				return new String(decoded, 0);
			}
			key += t[++i];
		}
	}
}
