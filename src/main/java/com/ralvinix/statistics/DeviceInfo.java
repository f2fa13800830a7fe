/*
 * Static helpers that report the OS name, OS version, model, screen size, carrier, locale and app
 * version, plus a tracking id kept in private shared preferences. The id is made once from the OS,
 * telephony device id, model and random digits. The text is hashed with MD5 and cut to 16
 * characters with a leading "0". The id is stored and reused on later calls.
 */
package com.ralvinix.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

class DeviceInfo {
	private static final String PREFS_GENERAL = "O3SISPrefs";
	private static final String TOKEN_ID = "TokenId";

	public static String getOS() {
		return "Android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDevice() {
		return Build.MODEL;
	}

	public static String getResolution(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Gives width by height in pixels, for example "1080x1920".
		final String resolution = metrics.widthPixels + "x"
				+ metrics.heightPixels;

		return (resolution);
	}

	public static String getCarrier(Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * Gives "en_US" for a locale with a country, or just the language, such as "fr", when the
	 * country is blank.
	 */
	public static String getLocale() {
		final Locale loc = Locale.getDefault();
		final StringBuffer buf = new StringBuffer();
		buf.append(loc.getLanguage());
		final String country = loc.getCountry();
		if (country != null) {
			final String trim = country.trim();
			if (trim.length() > 0) {
				buf.append("_").append(trim);
			}
		}
		return buf.toString();
	}

	public static String appVersion(Context context) {
		// "1.0" is used only when the package lookup throws; a package with no versionName gives
		// null.
		String app_version = "1.0";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			app_version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return app_version;
	}

	public static String getTrackingID(Context context) {
		String tokenId = getStoredTokenId(context);
		// getStoredTokenId returns "" when nothing is stored, so the isEmpty test covers the first
		// run.
		if (tokenId == null || tokenId.isEmpty()) {
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();

			if (deviceId != null && deviceId.trim().length() > 0) {
				StringBuffer token = new StringBuffer();

				token.append(getOS());
				token.append(deviceId);
				token.append(getDevice());
				token.append(getRandomString());

				String md5Token = md5(token.toString());

				// The MD5 hex is 32 characters, so the first 15 are kept and the id is 16 long;
				// the shorter branch is used when md5 returned "", which gives "0".
				if (md5Token.length() >= 16) {
					tokenId = "0" + md5Token.substring(0, 15);
				} else {
					tokenId = "0" + md5Token;
				}

				setTrackingId(context, tokenId);

				return tokenId;
			}
		} else {
			return tokenId;
		}
		// With no device id nothing is stored, so the next call tries to build the id again.
		return null;
	}

	private static void setTrackingId(Context context, String id) {
		SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFS_GENERAL, Context.MODE_PRIVATE).edit();
		settings.putString(DeviceInfo.TOKEN_ID, id);
		// commit writes synchronously and returns only when the write is done.
		settings.commit();
	}

	private static String getStoredTokenId(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_GENERAL, Context.MODE_PRIVATE);
		return settings.getString(DeviceInfo.TOKEN_ID, "");
	}

	private static final String getRandomString() {
		StringBuffer sb = new StringBuffer();
		Random rand = new Random();

		for (int i = 0; i < 16; i++) {
			// nextInt() can be negative and Java's % keeps the sign, so each piece is "-8" to "8",
			// and the string is 16 to 32 characters long.
			sb.append(rand.nextInt() % 9);
		}
		return sb.toString();
	}

	private static final String md5(String source) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset.
			messageDigest.update(source.getBytes());
			byte b[] = messageDigest.digest();
			int i;
			for (int n = 0; n < b.length; n++) {
				i = b[n];
				// Turns the signed byte into 0..255, so -1 becomes 255 and then "ff".
				if (i < 0)
					i += 256;
				String result = Integer.toHexString(i);
				// Pads one hex digit to two, so 10 gives "0a", and the 16-byte digest gives 32
				// characters.
				while (result.length() < 2) {
					result = "0" + result;
				}
				stringBuffer.append(result);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		return stringBuffer.toString();
	}
}
