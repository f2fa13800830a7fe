package app.sync;

/**
 * Holder of one string value, empty by default, plus a static instance reference that stays null
 * in this class.
 */
public final class SharedInstance {

	public String value = "";
	public static SharedInstance instance;
}
