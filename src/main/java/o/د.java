package o;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Secure preferences for the session id: a preferences file of its own ("<name>_secure"), kept
 * apart from the plain file of the same name, from which an app update migrates old values.
 * DefaultSyncProfile reaches it by reflection.
 */
public class \u062f {
	private final SharedPreferences prefs;

	public \u062f(Context context, String name) {
		prefs = context.getSharedPreferences(name + "_secure", Context.MODE_PRIVATE);
	}

	/** Starts an edit of the stored values. */
	public Editor \u02ca() {
		return new Editor(prefs.edit());
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public static class Editor {
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor putString(String key, String value) {
			editor.putString(key, value);
			return this;
		}

		public Editor remove(String key) {
			editor.remove(key);
			return this;
		}

		public boolean commit() {
			return editor.commit();
		}
	}
}
