/*
 * Requests sync settings using IMSI-based seamless authentication. The constructor installs this
 * object as the base class's extra-values provider and its pending action. isSsoAvailable requires
 * a ready SIM, a known IMSI, no stored MSISDN and the base class's own check to pass. getValues
 * assembles the request headers. onComplete opens the waiting screen only while the app is in the
 * foreground.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenAuthWaiting;
import com.cylevan.o3sis.handler.SMSSeamlessAuthReceiver;

import java.util.Hashtable;

public final class ImsiAuthSettingsHandler extends SsoSettingsClient
  implements ValuesProvider, SsoSettingsClient.PendingAction
{
  private static final byte[] scrambledKeys = { 31, -121, -37, -103, 42, -21, -21, 0, 11, 26, -33, -3, 10, -2, 42, -39, 5, -7, 37, -36, 0, -4, -3, -19, -15, -1, 9, -7, 0, 36, 4, 42, -23, -10, 2, 3, -10, -7, 38, -41, 2, 5, 30, -36, -3, 12, -2, -4, -16 };

  /**
   * The tag passed to the base constructor matches the name written to the trace log in
   * onComplete.
   */
  public ImsiAuthSettingsHandler(Context context)
  {
    super(context, "SyncSettingsRetrieveImsiAuthHandler");
    extraSettings = this;
    pendingAction = this;
  }

  /**
   * All four conditions must hold. A stored MSISDN alone is enough to disable this route.
   */
  @Override
  protected final boolean isSsoAvailable()
  {
    boolean bool = true;
    String msisdn = SsoPreferences.getMsisdn(this.context, null);
    if (!TextUtils.isEmpty(msisdn))
      bool = false;
    if (!SsoPreferences.isSimReady(this.context))
      bool = false;
    if (TextUtils.isEmpty(SsoPreferences.getImsi(this.context)))
      bool = false;
    if (!super.isSsoAvailable())
      bool = false;
    return bool;
  }

  @Override
  public final Hashtable getValues()
  {
    SyncProfile profile = ProfileManager.getInstance(this.context).getSelectedProfile();
    Hashtable headers = new Hashtable();
    headers.put(decryptString((byte)scrambledKeys[7], (byte)-scrambledKeys[25], (byte)scrambledKeys[7]).intern(), AppConfig.getProfileValue("SeamlessAuthentication", profile, ""));
    headers.put(decryptString((byte)(-'\001' + scrambledKeys[26]), (byte)-scrambledKeys[25], (byte)(-scrambledKeys[25] | 0x1A)).intern(), decryptString((byte)scrambledKeys[12], (byte)scrambledKeys[7], (byte)(0x8 | (byte)scrambledKeys[7])).intern());
    headers.put(decryptString((byte)scrambledKeys[26], (byte)-scrambledKeys[25], (byte)(-scrambledKeys[25] | 0x10)).intern(), String.valueOf(SMSSeamlessAuthReceiver.getSmsPort()));
    // String.valueOf turns a null IMSI into the text "null".
    headers.put("X-IMSI", String.valueOf(SsoPreferences.getImsi(this.context)));
    return headers;
  }

  /**
   * b becomes 0 only when the application reports itself in the foreground. In the background,
   * onComplete does nothing.
   */
  @Override
  public final void onComplete()
  {
    byte b = 1;
    EncodingChecker app = (EncodingChecker)this.context.getApplicationContext();
    if (app.isForeground())
      b = 0;
    switch (b)
    {
      default:
        return;
    case 0:
        AppLogger.writeTrace("Launching waiting screen from: SyncSettingsRetrieveImsiAuthHandler");
        Intent intent = new Intent(this.context, ScreenAuthWaiting.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.cylevan.o3sis.ScreenAuthWaiting.ACTION_IMSI_AUTH");
        this.context.startActivity(intent);
    }
  }

  /**
   * Builds a string of length 19 minus the first argument. The first byte is 5 * second + 83. Each
   * later byte subtracts the table entry at index 30 - third + position, plus one, with results
   * kept to 8 bits. String(byte[], 0) maps each byte to the char with the same unsigned value.
   */
  private static String decryptString(short paramShort, int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte1 = scrambledKeys;
    byte[] arrayOfByte2 = new byte[19 - paramShort];
    int i = 5 * paramInt1 + 83;
    int j = 30 - paramInt2;
    int k = 0;
    while (true)
    {
      int m = k++;
      arrayOfByte2[m] = (byte)i;
      if (k == arrayOfByte2.length)
        break;
      i = i - arrayOfByte1[(j + k)] - 1;
    }
    return new String(arrayOfByte2, 0);
  }
}
