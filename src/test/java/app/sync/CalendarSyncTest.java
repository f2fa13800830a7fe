package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * J12 (calendar events go to the server on Sync now, come from it, and come back on Restore) and J13 (the calendar
 * picker in the settings chooses the calendars whose events are sent), in a device zone other than UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static final long TODAY = System.currentTimeMillis() / DAY * DAY;

    private final TimeZone zone = TimeZone.getDefault();
    private SyncHarness h;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        h = SyncHarness.start();
        cr = h.app.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
        TimeZone.setDefault(zone);
    }

    private long calendar(String account, String name) {
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.OWNER_ACCOUNT, account);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        return Long.parseLong(cr.insert(Calendars.CONTENT_URI, v).getLastPathSegment());
    }

    /** An event as the calendar app stores it: all-day ones at UTC midnights, repeating ones with a duration. */
    private long event(long calendar, String title, long start, long end, boolean allDay, String rrule, int alarm) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendar);
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, "Room 1");
        v.put(Events.DESCRIPTION, "about " + title);
        v.put(Events.DTSTART, start);
        if (rrule == null) {
            v.put(Events.DTEND, end);
        } else {
            v.put(Events.DURATION, "PT1H");
            v.put(Events.RRULE, rrule);
        }
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        long id = Long.parseLong(cr.insert(Events.CONTENT_URI, v).getLastPathSegment());
        if (alarm > 0) {
            ContentValues r = new ContentValues();
            r.put(Reminders.EVENT_ID, id);
            r.put(Reminders.MINUTES, alarm);
            r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            cr.insert(Reminders.CONTENT_URI, r);
        }
        return id;
    }

    /** The phone's events by title: times, all-day flag, zone, rule (as a set of its parts) and alarm minutes. */
    private TreeMap<String, String> phoneEvents() {
        TreeMap<String, String> events = new TreeMap<>();
        Cursor c = cr.query(Events.CONTENT_URI, null, Events.DELETED + "=0", null, null);
        while (c.moveToNext()) {
            String rule = c.getString(c.getColumnIndex(Events.RRULE));
            TreeSet<String> parts = new TreeSet<>(rule == null ? List.of() : Arrays.asList(rule.split(";")));
            parts.removeAll(List.of("WKST=SU", "INTERVAL=1"));
            Cursor r = cr.query(Reminders.CONTENT_URI, new String[] {Reminders.MINUTES}, Reminders.EVENT_ID + "=?",
                    new String[] {c.getString(c.getColumnIndex(Events._ID))}, null);
            String alarm = r.moveToFirst() ? r.getString(0) : "none";
            r.close();
            events.put(c.getString(c.getColumnIndex(Events.TITLE)), c.getLong(c.getColumnIndex(Events.DTSTART)) + " "
                    + c.getLong(c.getColumnIndex(Events.DTEND)) + " " + c.getString(c.getColumnIndex(Events.DURATION))
                    + " allDay=" + c.getInt(c.getColumnIndex(Events.ALL_DAY)) + " "
                    + c.getString(c.getColumnIndex(Events.EVENT_TIMEZONE)) + " " + parts + " alarm=" + alarm);
        }
        c.close();
        return events;
    }

    private static String text(SyncResultActivity result) {
        return ((TextView) result.findViewById(R.id.txtSyncInfo)).getText().toString();
    }

    @Test
    public void eventsReachTheServerComeFromItAndComeBackOnRestore() throws Exception {
        long personal = calendar("me@example.org", "Personal");
        event(personal, "Dentist", TODAY + 3 * DAY + 9 * HOUR, TODAY + 3 * DAY + 10 * HOUR, false, null, 0);
        event(personal, "Holiday", TODAY + 5 * DAY, TODAY + 6 * DAY, true, null, 0);
        event(personal, "Yoga", TODAY + DAY + 18 * HOUR, 0, false, "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;COUNT=10", 15);

        TreeMap<String, String> before = phoneEvents();

        assertEquals("Sync completed.", text(h.result(h.syncNow())));
        List<String> sent = h.server.items("appointments");
        assertEquals(3, sent.size());
        String yoga = find(sent, "SUMMARY:Yoga");
        assertTrue(yoga, yoga.contains("RRULE:W1 MO WE #10")
                && yoga.contains("DTSTART:" + utc(TODAY + DAY + 18 * HOUR))
                && yoga.contains("AALARM:" + utc(TODAY + DAY + 18 * HOUR - 15 * 60000)));

        // on the server: an event added (its text ends in a quoted-printable '='), an alarm given to the dentist's appointment and yoga's taken away
        h.server.addItem("appointments", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Team lunch\r\n"
                + "DTSTART:20301010T110000Z\r\nDTEND:20301010T120000Z\r\nAALARM:20301010T103000Z\r\n"
                + "DESCRIPTION;ENCODING=QUOTED-PRINTABLE:tea=\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        String dentist = h.server.idOf("appointments", "SUMMARY:Dentist");
        h.server.replaceItem("appointments", dentist, find(sent, "SUMMARY:Dentist").replace("AALARM:\r\n",
                "AALARM:" + utc(TODAY + 3 * DAY + 9 * HOUR - 60 * 60000) + "\r\n"));
        h.server.replaceItem("appointments", h.server.idOf("appointments", "SUMMARY:Yoga"),
                yoga.replaceAll("AALARM:\\w+", "AALARM:"));
        assertEquals("Sync completed.", text(h.result(h.syncNow())));
        TreeMap<String, String> phone = phoneEvents();
        assertEquals(4, phone.size());
        assertEquals("1917860400000 1917864000000 null allDay=0 Europe/Berlin [] alarm=30", phone.get("Team lunch"));
        assertEquals(before.get("Dentist").replace("none", "60"), phone.get("Dentist"));

        // the phone loses its events; Restore with the calendar ticked brings them back
        cr.delete(Events.CONTENT_URI, null, null);
        assertEquals(0, phoneEvents().size());
        assertEquals("Restore completed.", text(h.result(h.restore(false, true))));
        assertEquals(phone, phoneEvents());
        assertEquals(before.get("Holiday"), phone.get("Holiday"));
        assertEquals(before.get("Yoga").replace("alarm=15", "alarm=none"), phone.get("Yoga"));
    }

    @Test
    public void aRestoreKeepsTheGoogleCalendarsEventsAndAddsNewOnesToIt() throws Exception {
        long personal = calendar("me@example.org", "Personal");
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, "me@gmail.com");
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        long google = Long.parseLong(cr.insert(Calendars.CONTENT_URI, v).getLastPathSegment());
        event(personal, "Dentist", TODAY + DAY, TODAY + DAY + HOUR, false, null, 0);
        event(google, "Standup", TODAY + 2 * DAY, TODAY + 2 * DAY + HOUR, false, null, 0);
        assertEquals("Sync completed.", text(h.result(h.syncNow())));
        h.server.addItem("appointments", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Team lunch\r\n"
                + "DTSTART:20301010T110000Z\r\nDTEND:20301010T120000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

        // a restore that replaces the phone's events: the Google calendar keeps its event (not added twice) and takes
        // the new one
        h.configure("<ID>NonDestructiveRestore</ID><Enable>YES", "<ID>NonDestructiveRestore</ID><Enable>NO");
        h.restore(false, true);
        Cursor c = cr.query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.CALENDAR_ID}, Events.DELETED + "=0",
                null, Events.TITLE);
        StringBuilder events = new StringBuilder();
        while (c.moveToNext()) {
            events.append(c.getString(0)).append(c.getLong(1) == google ? "@google " : "@personal ");
        }
        c.close();
        assertEquals("Dentist@personal Standup@google Team lunch@google ", events.toString());
    }

    private static String find(List<String> items, String part) {
        for (String item : items) {
            if (item.contains(part)) {
                return item;
            }
        }
        return "";
    }

    /** A moment as vCalendar text in UTC. */
    private static String utc(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(t);
    }

    @Test
    public void thePickerChoosesTheCalendarsWhoseEventsAreSent() throws Exception {
        event(calendar("me@example.org", "Personal"), "Dentist", TODAY + DAY, TODAY + DAY + HOUR, false, null, 0);
        event(calendar("me@example.org", "Family"), "Picnic", TODAY + 2 * DAY, TODAY + 2 * DAY + HOUR, false, null, 0);
        event(calendar("work@example.org", "Work"), "Review", TODAY + 3 * DAY, TODAY + 3 * DAY + HOUR, false, null, 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonCalendarSelect).performClick();
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        CalendarSelectorActivity picker = Robolectric.buildActivity(CalendarSelectorActivity.class, open).setup().get();
        ExpandableListView list = picker.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        TreeMap<String, String> shown = new TreeMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                CompoundButton box = adapter.getChildView(g, c, false, null, list).findViewById(R.id.checkbox);
                shown.merge((String) adapter.getGroup(g), box.getText() + (box.isChecked() ? "+" : "-"), (a, b) -> a + " " + b);
                if (box.getText().equals("Work")) {
                    box.setChecked(false);
                }
            }
        }
        assertEquals("{me@example.org=Personal+ Family+, work@example.org=Work+}", shown.toString());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertEquals("Sync completed.", text(h.result(h.syncNow())));
        String sent = h.server.items("appointments").toString();
        assertTrue(sent, sent.contains("SUMMARY:Dentist") && sent.contains("SUMMARY:Picnic") && !sent.contains("Review"));
    }

    @Test
    public void withNoCalendarThePickerSaysSo() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonCalendarSelect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.cal_no_cal_avail), shadowOf(dialog).getMessage().toString());
    }
}
