package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import standin.provider.CalendarProvider;

/**
 * The rules calendar sync rests on: repeat rules to vCalendar 1.0 and back (RruleConverter), and an event's times,
 * all-day flag, zone and alarm to vCalendar and back (EventConverter) in a device zone other than UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    private static final long MARCH_10_2030 = 1899331200000L; // 2030-03-10T00:00:00Z
    private static final long HOUR = 3600000L;

    private final TimeZone zone = TimeZone.getDefault();
    private ContentResolver cr;
    private long calendar;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, "me@example.org");
        v.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar = Long.parseLong(cr.insert(Calendars.CONTENT_URI, v).getLastPathSegment());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static TreeSet<String> parts(String rule) {
        TreeSet<String> parts = new TreeSet<>(Arrays.asList(rule.split(";")));
        parts.removeAll(List.of("WKST=SU", "INTERVAL=1"));
        return parts;
    }

    @Test
    public void repeatRulesGoToVCalendarAndBack() {
        String[][] cases = { // phone's rule, vCalendar 1.0 rule, rule read back (when not the phone's)
            {"FREQ=DAILY;COUNT=5", "D1 #5"},
            {"FREQ=DAILY;INTERVAL=2;UNTIL=20301231T235959Z", "D2 20301231T235959Z"},
            {"FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE", "W1 MO WE #0"},
            {"FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH;UNTIL=20301231T235959Z", "W2 TU TH 20301231T235959Z"},
            {"FREQ=WEEKLY;BYDAY=FR;UNTIL=20301231", "W1 FR 20301231"}, // an all-day series
            {"FREQ=MONTHLY;INTERVAL=2", "M2 #0"},
            {"FREQ=MONTHLY;BYMONTHDAY=15;COUNT=6", "MD1 15 #6"},
            {"FREQ=MONTHLY;BYDAY=2MO;COUNT=3", "MP1 2+ MO #3", "FREQ=MONTHLY;BYSETPOS=+2;BYDAY=MO;COUNT=3"},
            {"FREQ=MONTHLY;BYDAY=-1FR", "MP1 1- FR #0", "FREQ=MONTHLY;BYSETPOS=-1;BYDAY=FR"},
            {"FREQ=YEARLY;INTERVAL=2;COUNT=3", "Y2 #3"},
            {"FREQ=YEARLY;BYYEARDAY=1,100;COUNT=2", "YD1 1 100 #2"},
            {"FREQ=YEARLY;BYMONTH=3", "YM1 3 #0"},
            {"FREQ=YEARLY;UNTIL=20351231T000000Z", "Y1 20351231T000000Z"},
        };
        for (String[] c : cases) {
            String vcal = RruleConverter.toCompactRule(c[0]);
            assertEquals(c[0], c[1], vcal.trim());
            TreeSet<String> back = parts(c.length > 2 ? c[2] : c[0]);
            assertEquals(vcal, back, parts(RruleConverter.normalizeRule(vcal)));
            // as other devices send it, without the trailing space
            assertEquals(vcal, back, parts(RruleConverter.normalizeRule(c[1])));
            // the rule as it came back goes out the same
            assertEquals(vcal, c[1], RruleConverter.toCompactRule(RruleConverter.normalizeRule(vcal)).trim());
        }

        // a rule in a form the converter does not know is dropped; the event comes as a single one
        ContentValues v = EventConverter.parseEvent("BEGIN:VEVENT\r\nDTSTART:20300310T043000Z\r\n"
                + "DTEND:20300310T053000Z\r\nRRULE:FREQ=DAILY\r\nEND:VEVENT\r\n");
        assertTrue(v.toString(), v.getAsString(Events.RRULE) == null && v.getAsLong(Events.DTEND) != null);
    }

    private String export(String zone, long start, long end, boolean allDay, int alarm) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendar);
        v.put(Events.TITLE, "Meeting");
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, zone);
        String id = cr.insert(Events.CONTENT_URI, v).getLastPathSegment();
        if (alarm > 0) {
            v = new ContentValues();
            v.put(Reminders.EVENT_ID, id);
            v.put(Reminders.MINUTES, alarm);
            v.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            cr.insert(Reminders.CONTENT_URI, v);
        }
        return EventConverter.exportEvent(RuntimeEnvironment.getApplication(), id);
    }

    private static void assertTimes(ContentValues v, long start, long end, int allDay, String zone) {
        assertEquals(start, (long) v.getAsLong(Events.DTSTART));
        assertEquals(end, (long) v.getAsLong(Events.DTEND));
        assertEquals(allDay, v.getAsInteger(Events.ALL_DAY) == null ? 0 : (int) v.getAsInteger(Events.ALL_DAY));
        assertEquals(zone, v.getAsString(Events.EVENT_TIMEZONE));
    }

    @Test
    public void timesGoOutInUtcAndComeBackTheSame() {
        long start = MARCH_10_2030 + 4 * HOUR + HOUR / 2; // 10:00 in Kolkata
        String here = export("Asia/Kolkata", start, start + HOUR, false, 0);
        assertTrue(here, here.contains("DTSTART:20300310T043000Z\r\nDTEND:20300310T053000Z\r\n"));
        assertTimes(EventConverter.parseEvent(here), start, start + HOUR, 0, "Asia/Kolkata");

        // an event kept in another zone goes out at the same moment; it comes back in the phone's zone
        String away = export("America/New_York", start, start + HOUR, false, 0);
        assertTrue(away, away.contains("DTSTART:20300310T043000Z\r\nDTEND:20300310T053000Z\r\n"));
        assertTimes(EventConverter.parseEvent(away), start, start + HOUR, 0, "Asia/Kolkata");

        // all day on 10 March: midnight to 23:59 in Kolkata, back as the calendar keeps all-day events
        String allDay = export("UTC", MARCH_10_2030, MARCH_10_2030 + 24 * HOUR, true, 0);
        assertTrue(allDay, allDay.contains("DTSTART:20300309T183000Z\r\nDTEND:20300310T182900Z\r\n"));
        assertTimes(EventConverter.parseEvent(allDay), MARCH_10_2030, MARCH_10_2030 + 24 * HOUR, 1, "UTC");
    }

    @Test
    public void alarmMinutesGoOutAsAMomentAndComeBack() {
        long start = MARCH_10_2030 + 4 * HOUR + HOUR / 2;
        String soon = export("Asia/Kolkata", start, start + HOUR, false, 15);
        assertTrue(soon, soon.contains("AALARM:20300310T041500Z\r\n"));
        ContentValues v = EventConverter.parseEvent(soon);
        assertEquals(1, (int) v.getAsInteger(Events.HAS_ALARM));
        assertEquals(15, (int) v.getAsInteger(Reminders.MINUTES));

        // 40 days ahead: more milliseconds than an int holds
        v = EventConverter.parseEvent(export("Asia/Kolkata", start, start + HOUR, false, 40 * 24 * 60));
        assertEquals(40 * 24 * 60, (int) v.getAsInteger(Reminders.MINUTES));

        String none = export("Asia/Kolkata", start, start + HOUR, false, 0);
        assertTrue(none, none.contains("AALARM:\r\n"));
        assertEquals(0, (int) EventConverter.parseEvent(none).getAsInteger(Events.HAS_ALARM));
    }
}
