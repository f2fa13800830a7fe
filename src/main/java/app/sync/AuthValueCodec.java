package app.sync;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes a value the SSO manager sends encrypted: the hex text of the value encrypted with
 * Blowfish/CFB/NoPadding, keyed with the stored auth key (its UTF-8 bytes) and an IV of eight zero
 * bytes, as in the EncryptedSID line.
 */
public final class AuthValueCodec {

	private AuthValueCodec() {
	}

	/**
	 * @return the plain value, or null when no auth key is stored or the value cannot be decoded
	 */
	public static String decode(Context context, String value) {
		String authKey = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).getString("auth_key", "");
		if (authKey == null || authKey.length() == 0) {
			AppLogger.writeTrace("AuthValueCodec: no auth key stored, value discarded");
			return null;
		}
		try {
			byte[] encrypted = HashDbAdapter.hexToBytes(value);
			if (encrypted == null) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(authKey.getBytes("UTF-8"), "Blowfish"),
					new IvParameterSpec(new byte[8]));
			return new String(cipher.doFinal(encrypted), "UTF-8");
		} catch (Exception e) {
			// a value that is not hex or does not decrypt is discarded
			AppLogger.writeTrace("AuthValueCodec: value could not be decoded: " + e);
			return null;
		}
	}
}
