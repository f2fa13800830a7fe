package app.sync;

import java.util.Hashtable;

/**
 * Supplies a raw Hashtable of values when asked.
 */
public interface ValuesProvider {

	@SuppressWarnings("rawtypes")
	Hashtable getValues();
}
