package app.sync;

/** Callback for a simple true/false result.
 */
public interface BooleanCallback {
	public void onResult(boolean result);
}
