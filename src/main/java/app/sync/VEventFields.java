package app.sync;

/**
 * Plain mutable holder for event properties; it has no methods or checks.
 */
public final class VEventFields {

	public String summary;
	public String location;
	public String description;
	public String recurrence;
	public String timeZoneId;
	public int alarmMinutes;
	public int reminderCount;
}
