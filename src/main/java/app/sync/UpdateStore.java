/*
 * Keeps update information, namely mandatory and optional version codes and a download URL, in the
 * private O3SISPrefs shared preferences through static getters and setters. Every method reads or
 * writes under a lock on the same string literal, and because literals are interned, that is one
 * object shared by all methods. The singleton instance holds no state of its own.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdateStore {

	private static final UpdateStore instance = new UpdateStore();

	public static synchronized UpdateStore getInstance() {
		return instance;
	}

	private UpdateStore() {
	}

	// All accesses below share one lock
	public static int getMandatoryUpdateVersionCode(EncodingChecker app) {
		// The interned literal is the same monitor in every method here and anywhere else that
		// locks on this string.
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = app.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);
			return prefs.getInt("KEY_MANDATORY_UPDATE_VERSION_CODE",
					0);
		}
	}

	public static void setMandatoryUpdateVersionCode(Context ctx, int code) {
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = ctx.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("KEY_MANDATORY_UPDATE_VERSION_CODE", code);
			// commit writes synchronously while the lock is held, so a getter that runs afterwards
			// sees the new value.
			editor.commit();
		}
	}

	public static int getOptionalUpdateVersionCode(EncodingChecker app) {
		// Locks on the mandatory key literal too, so optional reads are serialized with every
		// other access.
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = app.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);
			// A code that was never set reads as 0.
			return prefs.getInt("KEY_OPTIONAL_UPDATE_VERSION_CODE",
					0);
		}
	}

	public static void setOptionalUpdateVersionCode(Context ctx, int code) {
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = ctx.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("KEY_OPTIONAL_UPDATE_VERSION_CODE", code);
			editor.commit();
		}
	}

	public static void setDownloadUrl(Context ctx, String url) {
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = ctx.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("KEY_DOWNLOAD_URL", url);
			editor.commit();
		}
	}

	public static String getDownloadUrl(BaseActivity activity) {
		synchronized ("KEY_MANDATORY_UPDATE_VERSION_CODE") {
			SharedPreferences prefs = activity.getSharedPreferences(
					"O3SISPrefs", Context.MODE_PRIVATE);

			// An unset URL reads as the empty string, not null.
			return prefs.getString("KEY_DOWNLOAD_URL", "");
		}
	}
}
