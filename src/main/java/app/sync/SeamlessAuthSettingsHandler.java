package app.sync;

import android.content.Context;
import android.content.Intent;

import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenAuthWaiting;
import com.cylevan.o3sis.handler.SMSSeamlessAuthReceiver;

import java.util.Hashtable;

/**
 * Supplies the extra request settings and the pending action for the seamless-auth flow itself,
 * besides being the settings client.
 */
public final class SeamlessAuthSettingsHandler extends SsoSettingsClient implements ValuesProvider, SsoSettingsClient.PendingAction {
	
	private static final byte[] encodedBytes = new byte[] {
			56, 13, -74, 102, 42, -21, -21, 0, 11, 26, -33, -3, 10, -2, 42, -39, 
			5, -7, 37, -36, 0, -4, -3, 42, -33, -7, 9, -11, 14, -11, -19, -15, 
			-1, 9, -7, 0, 36, 4, 42, -23, -10, 2, 3, -10, -7, 38, -41, 2, 5, 30, 
			-36, -3, 12, -2, -4, -16
	};

	
	public SeamlessAuthSettingsHandler(final Context _parentContext) {
		super(_parentContext, "SyncSettingsRetrieveSeamlessAuthHandler");
		
		// Registers this instance as both the settings source and the pending action of the base
		// client.
		extraSettings = this;
		pendingAction = this;
	}

	
	/**
	 * Seamless auth is only used with a ready SIM and subscriber id, and with no stored SID or credentials.
	 */
	@Override
	protected final boolean isSsoAvailable() {
		// Both stored checks must find nothing: a stored SID or stored credentials rule out
		// seamless auth.
		final boolean seamlessAuthPossible = SsoPreferences.isSimReady(context)
				&& isNotBlank(SsoPreferences.getImsi(context))
				&& !isNotBlank(getStoredSid())
				&& !isNotBlank(getStoredCredentials());
		
		return super.isSsoAvailable() && seamlessAuthPossible;
	}

	/**
	 * The SID stored for the selected profile, "" when none is stored.
	 */
	private String getStoredSid() {
		return ProfileManager.getInstance(context).getSelectedProfile().getSSOSessionID(context);
	}

	/**
	 * The login and password stored in the selected profile, joined; blank when neither is stored.
	 */
	private String getStoredCredentials() {
		final SyncProfile syncProfile = ProfileManager.getInstance(context).getSelectedProfile();
		final String login = syncProfile.getLogin();
		final String password = syncProfile.getPassword();
		return (login == null ? "" : login) + (password == null ? "" : password);
	}
	
	
	/**
	 * Implements {@link ValuesProvider#getValues()}
	 */
	@Override
	public final Hashtable getValues() {
	
		final SyncProfile syncProfile = ProfileManager.getInstance(context).getSelectedProfile();
		// Hashtable rejects null keys and values, so each value put below must be non-null or put
		// throws NullPointerException.
		final Hashtable settingsHashtable = new Hashtable();
		
	settingsHashtable.put(decodeString((byte)-encodedBytes[10], encodedBytes[7], encodedBytes[8]), AppConfig.getProfileValue("SeamlessAuthentication", syncProfile, ""));
	settingsHashtable.put(decodeString((byte)encodedBytes[32], encodedBytes[7], (byte)encodedBytes[42]), decodeString((byte)(encodedBytes[9]-(byte)1), -(byte)encodedBytes[32], -(byte)encodedBytes[32]));
	settingsHashtable.put(decodeString((byte)encodedBytes[26], encodedBytes[7], (byte)encodedBytes[41]), String.valueOf(SMSSeamlessAuthReceiver.getSmsPort()));
	settingsHashtable.put(decodeString((byte)18, encodedBytes[7], (byte)encodedBytes[7]), getFormattedMsisdn());
		
	
		return settingsHashtable;	
	}
	
	
	/**
	 * Shows the waiting screen while the seamless authentication runs
	 */
	@Override
	public final void onComplete() {
		
		// The waiting screen is only shown while the app is in the foreground
		if (((EncodingChecker) context.getApplicationContext()).isForeground()) {
			
			AppLogger.writeTrace("Launching waiting screen from: SyncSettingsRetrieveSeamlessAuthHandler");
			// FLAG_ACTIVITY_NEW_TASK is required because this context need not be an Activity.
			final Intent seamlessAuthIntent = new Intent(context, ScreenAuthWaiting.class);
			seamlessAuthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			seamlessAuthIntent.setAction("com.cylevan.o3sis.ScreenAuthWaiting.ACTION_SEAMLESS_AUTH");
			context.startActivity(seamlessAuthIntent);
		}
		
	}
	
	
	/**
	 * Decodes a string stored in the encoded byte table.
	 */
	private static String decodeString(final byte start, final int base, final int extraLength) {
		// The result has extraLength + 8 bytes, so extraLength 0 gives 8 characters.
		final int length = extraLength + 8;
		final byte[] decoded = new byte[length];
		int value = 88 - base * 5;
		int index = start + 4;
		
		// The first byte comes from base alone; each later byte is the previous one minus the next
		// table entry minus 1. Entries are read from start + 5 onward and must stay inside
		// encodedBytes, or an ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; ; i++) {
			decoded[i] = (byte) value;
			if (i == length - 1) {
				break;
			}
			index++;
			value = value - encodedBytes[index] - 1;
		}
		// Each byte becomes one char with a zero high byte; intern returns the shared instance of
		// equal strings.
		return new String(decoded, 0).intern();
	}
}
