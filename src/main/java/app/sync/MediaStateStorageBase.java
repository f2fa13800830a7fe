/*
 * Base for media state handlers that keeps string sets and ints in the private "stateStorage"
 * SharedPreferences. A set is stored as one string, with each entry followed by ";". loadStateSet
 * splits that string back into a set, and saveString and saveInt write single values
 * synchronously.
 */
package app.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.cylevan.core.media.MediaStateHandler;

import java.util.HashSet;
import java.util.Iterator;

public abstract class MediaStateStorageBase implements MediaStateHandler {

	protected final ContextWrapper context;

	protected MediaStateStorageBase(ContextWrapper context) {
		this.context = context;
	}

	protected final HashSet loadStateSet(String key) {
		HashSet stateSet = new HashSet();
		SharedPreferences preferences = this.context.getSharedPreferences("stateStorage", Context.MODE_PRIVATE);
		// A missing key gives an empty string, and splitting it yields one empty entry, so the
		// returned set then holds "".
		String[] states = preferences.getString(key, "").split(";");

		try {
			for (String state : states) {
				stateSet.add(state);
			}
		} catch (Exception e) {
		}
		return stateSet;
	}

	protected static String joinSet(HashSet set) {
		StringBuffer buffer = new StringBuffer();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			// Each entry gets a trailing ";". For example, {a, b} becomes "a;b;". split drops the
			// trailing empty piece, so loading it gives {a, b} back.
			buffer.append((String) it.next()).append(";");
		}

		return buffer.toString();
	}

	protected final void saveString(String key, String value) {
		SharedPreferences preferences = this.context.getSharedPreferences("stateStorage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}

	protected final void saveInt(String key, int value) {
		SharedPreferences preferences = this.context.getSharedPreferences("stateStorage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
