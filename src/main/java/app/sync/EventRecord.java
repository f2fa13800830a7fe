package app.sync;

/**
 * Plain data holder with public mutable fields and no methods or checks.
 */
public final class EventRecord {

	public String key;
	public String text;
	public double weight;
	public String extra;
	public long timestamp;
}
