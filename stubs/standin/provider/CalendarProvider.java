// Stand-in for the device's calendar database (CalendarContract provider, authority com.android.calendar), on SQLite.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

/**
 * Calendars, events and reminders as the app reads and writes them. An event needs an existing
 * calendar, a start, a time zone and an end or a duration; events are read with the account of
 * their calendar. Deleting an event removes it with its reminders when its calendar is a local
 * one, and otherwise only marks it deleted, as the device does until the calendar's sync adapter
 * purges it. Adding or removing reminders keeps the event's hasAlarm flag. Calendars are inserted
 * by whoever plays the device. Register with
 * {@code Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY)}.
 */
public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int REMINDERS = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "reminders", REMINDERS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase d) {
                d.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT,"
                        + " calendar_access_level INTEGER NOT NULL DEFAULT 0, visible INTEGER NOT NULL DEFAULT 1)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_id INTEGER NOT NULL REFERENCES calendars(_id), title TEXT, eventLocation TEXT,"
                        + " description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER, eventTimezone TEXT NOT NULL,"
                        + " duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, CHECK (dtend IS NOT NULL OR duration IS NOT NULL))");
                d.execSQL("CREATE VIEW view_events AS SELECT events.*, c.account_name AS account_name,"
                        + " c.account_type AS account_type FROM events JOIN calendars c ON events.calendar_id = c._id");
                d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER NOT NULL REFERENCES events(_id) ON DELETE CASCADE,"
                        + " minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                table = "calendars";
                break;
            case EVENT_ID:
                selection = ContactsProvider.withId(selection, "_id");
                selectionArgs = ContactsProvider.withArg(selectionArgs, uri.getLastPathSegment());
            case EVENTS:
                table = "view_events";
                break;
            case REMINDERS:
                table = "reminders";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                id = db.insertOrThrow("calendars", null, values);
                break;
            case EVENTS:
                id = db.insertOrThrow("events", null, values);
                break;
            case REMINDERS:
                id = db.insertOrThrow("reminders", null, values);
                db.execSQL("UPDATE events SET hasAlarm = 1 WHERE _id = ?", new Object[] { values.getAsLong("event_id") });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case EVENT_ID:
                selection = ContactsProvider.withId(selection, "_id");
                selectionArgs = ContactsProvider.withArg(selectionArgs, uri.getLastPathSegment());
            case EVENTS:
                count = db.update("events", values, selection, selectionArgs);
                break;
            case REMINDERS:
                count = db.update("reminders", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case EVENT_ID:
                    selection = ContactsProvider.withId(selection, "_id");
                    selectionArgs = ContactsProvider.withArg(selectionArgs, uri.getLastPathSegment());
                case EVENTS:
                    String where = selection == null ? "" : "(" + selection + ") AND ";
                    count = db.delete("events", where + "calendar_id IN (SELECT _id FROM calendars WHERE account_type = ?)",
                            ContactsProvider.withArg(selectionArgs, CalendarContract.ACCOUNT_TYPE_LOCAL));
                    ContentValues marked = new ContentValues();
                    marked.put("deleted", 1);
                    count += db.update("events", marked, where + "deleted = 0", selectionArgs);
                    break;
                case REMINDERS:
                    // the events that lose reminders get their hasAlarm flag again afterwards
                    ArrayList<Long> events = new ArrayList<Long>();
                    Cursor c = db.query("reminders", new String[] { "event_id" }, selection, selectionArgs, null, null, null);
                    while (c.moveToNext()) {
                        events.add(c.getLong(0));
                    }
                    c.close();
                    count = db.delete("reminders", selection, selectionArgs);
                    for (Long event : events) {
                        db.execSQL("UPDATE events SET hasAlarm = EXISTS (SELECT 1 FROM reminders WHERE event_id = ?)"
                                + " WHERE _id = ?", new Object[] { event, event });
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(uri);
        return count;
    }

    /**
     * The device tells every observer of the authority; Robolectric's resolver only reaches
     * observers of the notified URI and its descendants, and the app watches events.
     */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(MATCHER.match(uri) == CALENDARS
                ? CalendarContract.Calendars.CONTENT_URI : CalendarContract.Events.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
