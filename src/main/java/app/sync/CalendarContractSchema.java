/*
 * Supplies the platform calendar provider's column names, content URIs and owner access value. It
 * does so by overwriting the defaults CalendarSchema sets with the matching CalendarContract
 * constants, so any code holding a CalendarSchema reference reads the platform names through the
 * same public fields.
 */
package app.sync;

import android.provider.CalendarContract;

/**
 * @see CalendarSchema The schema for the up-to date CalendarContract
 * 
 */
public final class CalendarContractSchema extends CalendarSchema {
	/**
	 * These assignments run after the superclass constructor, so each one replaces a value
	 * CalendarSchema set in its field initializers or its own constructor.
	 */
	public CalendarContractSchema() {
		accountTypeColumn = CalendarContract.Calendars.ACCOUNT_TYPE;
		accountNameColumn = CalendarContract.Calendars.ACCOUNT_NAME;
		displayNameColumn = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
		accessLevelColumn = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
		ownerAccountColumn = CalendarContract.Calendars.OWNER_ACCOUNT;
		visibleColumn = CalendarContract.Calendars.VISIBLE;
		syncEventsColumn = CalendarContract.Calendars.SYNC_EVENTS;
		callerIsSyncAdapterColumn = CalendarContract.CALLER_IS_SYNCADAPTER;
		ownerAccessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER;
		localAccountName = "LOCAL";

		// Event columns follow, but eventIdColumn, minutesColumn and methodColumn are taken from
		// the Reminders table rather than from Events.
		idColumn = CalendarContract.Events._ID;
		calendarIdColumn = CalendarContract.Events.CALENDAR_ID;
		titleColumn = CalendarContract.Events.TITLE;
		eventLocationColumn = CalendarContract.Events.EVENT_LOCATION;
		descriptionColumn = CalendarContract.Events.DESCRIPTION;
		dtStartColumn = CalendarContract.Events.DTSTART;
		dtEndColumn = CalendarContract.Events.DTEND;
		eventTimezoneColumn = CalendarContract.Events.EVENT_TIMEZONE;
		rruleColumn = CalendarContract.Events.RRULE;
		rdateColumn = CalendarContract.Events.RDATE;
		eventStatusColumn = CalendarContract.Events.STATUS;
		durationColumn = CalendarContract.Events.DURATION;
		hasAlarmColumn = CalendarContract.Events.HAS_ALARM;
		allDayColumn = CalendarContract.Events.ALL_DAY;
		// The superclass leaves deletedColumn null, whereas this schema names the Events deleted
		// column.
		deletedColumn = CalendarContract.Events.DELETED;
		eventIdColumn = CalendarContract.Reminders.EVENT_ID;
		minutesColumn = CalendarContract.Reminders.MINUTES;
		methodColumn = CalendarContract.Reminders.METHOD;

		eventsUri = CalendarContract.Events.CONTENT_URI;
		remindersUri = CalendarContract.Reminders.CONTENT_URI;
		calendarsUri = CalendarContract.Calendars.CONTENT_URI;

		// Here the four field names equal the Calendars column names above, whereas the superclass
		// gives them different names from their column counterparts.
		displayNameField = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
		visibleField = CalendarContract.Calendars.VISIBLE;
		syncAccountField = CalendarContract.Calendars.ACCOUNT_NAME;
		accessLevelField = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
	}
}
