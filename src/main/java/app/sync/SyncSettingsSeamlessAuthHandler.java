/*
 * Handles one step of an SSO settings client. It parses the response line by line, decrypts the
 * value under the EncryptedSID key with Blowfish, stores the result as the selected profile's
 * session id, and sends a broadcast. It also acts as its own extra-settings provider, supplying
 * the formatted MSISDN, the request id and the auth code under keys that decodeString rebuilds
 * from the encodedBytes table. isSsoAvailable narrows the parent's check so that it also requires
 * a stored MSISDN.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import com.cylevan.core.mobile.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SyncSettingsSeamlessAuthHandler extends SsoSettingsClient implements ValuesProvider {

    private static final byte[] encodedBytes = {52, -35, 4, 51, 40, -23, -23, -2, 9, 24, -25, -15, 8, -4, 40, -35, -9, 7, -13, 12, -13, 23, 40, -23, -23, -2, 9, 24, -40, 10, -15, -7, 13, -17, -4, 8, 2};
    private static int keyIndex = 37;

    public SyncSettingsSeamlessAuthHandler(Context context) {
        super(context, "SyncSettingsRetrieveSeamlessAuthCodeHandler");
        // Registers itself so the parent reads request parameters from getValues.
        extraSettings = this;
    }

    @Override
    protected final boolean completeStep(String str) {
        boolean syncRequired = false;
        // Each line is split at a decoded separator into at most two parts, and lines without that
        // separator are skipped. The separator is computed the same way on every pass.
        String[] authResponseLines = str.split(lineSeparator);
        int totalLines = authResponseLines.length;
        for (int lineIndex = 0; lineIndex < totalLines; lineIndex++) {
            String line = authResponseLines[lineIndex];
            byte separatorOffset = (byte) (keyIndex & 3);
            byte separatorLength = (byte) (separatorOffset - 1);
            String keyValueSeparator = decodeString(separatorOffset, separatorLength, separatorLength).intern();
            String[] keyValuePair = StringUtil.split(line, keyValueSeparator, 2);
            if (keyValuePair.length < 2) {
                continue;
            }
            String key = keyValuePair[0].trim();
            String value = keyValuePair[1].trim();
            // Values longer than 16 characters lose their first 16 characters before hex decoding,
            // while shorter values are decoded whole.
            if (value.length() > 16) {
                value = value.substring(16);
            }
            if (!key.equals("EncryptedSID")) {
                continue;
            }
            try {
                // The key is the auth key's UTF-8 bytes. CFB uses an 8-byte IV, the Blowfish block
                // size, and with NoPadding the ciphertext may be any length.
                SecretKeySpec secretKeySpec = new SecretKeySpec(getAuthKey().getBytes("UTF-8"), "Blowfish");
                Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[8]));
                byte[] doFinal = cipher.doFinal(HashDbAdapter.hexToBytes(value));

                // Bytes are turned into text with the platform default charset.
                String authCode = new String(doFinal);

                ProfileManager.getInstance(context).getSelectedProfile().setSSOSessionID(context, authCode);
                SsoPreferences.clearAuthKeys(context);

                syncRequired = true;
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setAction("com.cylevan.o3sis.handler.read_sms");
                context.sendBroadcast(intent);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | InvalidAlgorithmParameterException e) {
                // a line that cannot be decrypted is skipped
            }
        }

        // Success is recorded once, however many lines decrypted.
        if (syncRequired) {
            AnalyticsTracker.getInstance(context).recordAuthSuccess(4);
        }
        return syncRequired;
    }

    @Override
    protected final boolean isSsoAvailable() {
        if (super.isSsoAvailable()) {
            if (isNotBlank(SsoPreferences.getMsisdn(this.context, null))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Hashtable getValues() {
        // Holds three entries. Keys are interned strings from decodeString, each built from
        // different offsets, lengths and seeds.
        Hashtable hashtable = new Hashtable();
        String formattedMsisdn = getFormattedMsisdn();
        byte firstKeyLength = (byte) (encodedBytes[12] - 2);
        hashtable.put(decodeString(encodedBytes[12], firstKeyLength, (byte) (firstKeyLength - 5)).intern(), formattedMsisdn);
        hashtable.put(decodeString((short) 0, (short) 14, (byte) (keyIndex & 3)).intern(), getAuthRequestId());
        hashtable.put(decodeString((byte) (keyIndex >>> 1), encodedBytes[8], (byte) (encodedBytes[8] & 7)).intern(), getAuthCode());
        return hashtable;
    }

    // Rebuilds an encoded string from encodedBytes; each byte is derived from the previous one.
    private static String decodeString(short offset, short lengthMinusTwo, short seed) {
        // Output length is lengthMinusTwo + 2. The first byte is seed * 30 + 58, cut to a byte,
        // and each following byte is the previous value minus the source byte minus 3. Reads start
        // at index 22 - offset, so callers must keep 22 - offset + length - 2 within the 37-byte
        // table.
        byte[] source = encodedBytes;
        int length = lengthMinusTwo + 2;
        int current = seed * 30 + 58;
        int sourceIndex = 22 - offset;
        int outIndex = 0;
        byte[] decoded = new byte[length];
        decoded[outIndex++] = (byte) current;
        while (outIndex != length) {
            current = current - source[sourceIndex] - 3;
            sourceIndex++;
            decoded[outIndex++] = (byte) current;
        }
        // This constructor sets every char's high byte to 0, so each byte maps straight to a char
        // in 0 to 255 with no charset decoding.
        return new String(decoded, 0);
    }

}
