package app.sync;

import android.net.Uri;

/**
 * @see CalendarContractSchema
 * 
 */
public class CalendarSchema {
	/**
	 * Account type column ('account_type')
	 */
	public String accountTypeColumn = "account_type";

	/**
	 * Account name column ('account_name')
	 */
	public String accountNameColumn = "account_name";

	/**
	 * Calendar display name column ('calendar_displayName')
	 */
	public String displayNameColumn = "calendar_displayName";

	/**
	 * Calendar access level column ('calendar_access_level')
	 */
	public String accessLevelColumn = "calendar_access_level";

	/**
	 * Owner account column ('ownerAccount')
	 */
	public String ownerAccountColumn = "ownerAccount";

	/**
	 * Column name which identify the visibility of calendar, (visible)
	 */
	public String visibleColumn = "visible";

	/**
	 * Column name which identify the state of event sync, (sync_events)
	 */
	public String syncEventsColumn = "sync_events";

	/**
	 * Column name which identify the caller from sync Adaptor,('caller_is_syncadapter')
	 */
	public String callerIsSyncAdapterColumn = "caller_is_syncadapter";

	/**
	 * Owner access level value (700)
	 */
	public int ownerAccessLevel = 700;

	public String localAccountName = "LOCAL";

	/** Name of _id column */
	public String idColumn = "_id";

	/** Name of calendar_id column */
	public String calendarIdColumn = "calendar_id";

	/**
	 * Column title of event table, ('title')
	 */
	public String titleColumn = "title";

	/**
	 * Column eventLocation of event table , ('eventLocation')
	 */
	public String eventLocationColumn = "eventLocation";

	/**
	 * Column description of event table, ('description')
	 */
	public String descriptionColumn = "description";

	/**
	 * Column dtStart of event table, ('dtstart')
	 */
	public String dtStartColumn = "dtstart";

	/**
	 * Column dtEnd of event table , ('dtend')
	 */
	public String dtEndColumn = "dtend";

	/**
	 * Column eventTimezone of event table , ('eventTimezone')
	 */
	public String eventTimezoneColumn = "eventTimezone";

	/**
	 * Column rrule of event table , (' rrule')
	 */
	public String rruleColumn = "rrule";

	/**
	 * Column eventStatus of event table, ('eventStatus')
	 */
	public String eventStatusColumn = "eventStatus";

	/**
	 * Column rdate of event table , (' rdate')
	 */
	public String rdateColumn = "rdate";

	/**
	 * Column duration of event table , ('duration')
	 */
	public String durationColumn = "duration";

	/**
	 * Column hasAlarm of event table, ('hasAlarm')
	 */
	public String hasAlarmColumn = "hasAlarm";

	/**
	 * Column minutes of reminders table, ('minutes')
	 */
	public String minutesColumn;

	/**
	 * methodColumn ('method')
	 */
	public String methodColumn;

	/**
	 * allDayColumn ('allDay')
	 */
	public String allDayColumn = "allDay";

	/**
	 * Deleted column; not set for this schema
	 */
	public String deletedColumn = null;

	/**
	 * Column event_id of reminders table
	 */
	public String eventIdColumn = "event_id";

	/**
	 * URIs for events, reminders and calendars
	 */
	public Uri eventsUri;
	public Uri remindersUri;
	public Uri calendarsUri;

	/**
	 * Field names for the calendar display name, visibility, sync account and access level.
	 */
	public String displayNameField, visibleField, syncAccountField, accessLevelField;

	/**
	 * Sets the legacy calendar content URIs and the calendar field names.
	 */
	public CalendarSchema() {

		methodColumn = "method";
		minutesColumn = "minutes";

		// Authority "calendar" is the legacy provider. CalendarContractSchema overrides these URIs
		// with the CalendarContract content URIs.
		eventsUri = Uri.parse("content://calendar/events");
		remindersUri = Uri.parse("content://calendar/reminders");
		calendarsUri = Uri.parse("content://calendar/calendars");

		displayNameField = "displayName";
		visibleField = "selected";
		syncAccountField = "_sync_account";
		accessLevelField = "access_level";
	}
}
