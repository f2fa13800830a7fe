package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.provider.CalendarProvider;
import standin.provider.ContactsProvider;
import standin.sso.SsoServer;

/**
 * J14: the settings screen, opened from the main screen's drawer, with the settings kept on the phone or on the SSO
 * stand-in (AUTH-SETTINGS-UPDATE); turning a store on asks for its permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static final String NUMBER = "447000123456";
    private static final String[] CONTACTS = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
    private static final String[] CALENDAR = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
    private static final String REMOTE = "<ID>SettingsSavedRemotely</ID><Enable>YES";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SsoServer sso = new SsoServer();

    @Before
    public void setUp() throws Exception {
        sso.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        FirstRunTest.newProcess(app, sso);
        FirstRunTest.setNetwork(app, true);
        FirstRunTest.firstRunDone(app, FirstRunTest.versionCode(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    @After
    public void tearDown() {
        sso.stop();
    }

    /** Signs in through the app's own sign-in flow: the code the stand-in sends by SMS brings the session id. */
    private void signIn() {
        sso.addAccount(NUMBER);
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putString("country_code", "44").commit();
        SsoPreferences.saveMsisdn(app, NUMBER);
        assertEquals(0, UpdateNotifier.getInstance().executeAuthenticationFlow(true).resultCode);
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putString("auth_code", sso.getLastSms(NUMBER)).commit();
        UpdateNotifier.getInstance().executeAuthenticationFlow(true);
        assertEquals(sso.getSessionId(NUMBER), ProfileManager.getInstance(app).getSelectedProfile().getSSOSessionID(app));
    }

    /** Opens the settings from the main screen's drawer and waits for them to load. */
    private SettingsActivity openSettings() throws Exception {
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        shadowOf((ListView) main.drawerLayout.getChildAt(1)).performItemClick(0);
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(intent);
        } while (!intent.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        FirstRunTest.await("settings loaded", () -> settings.progressDialog == null || !settings.progressDialog.isShowing());
        return settings;
    }

    private static boolean checked(SettingsActivity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    private static boolean shown(SettingsActivity settings, int id) {
        return settings.findViewById(id).isShown();
    }

    private static PermissionsRequest tick(SettingsActivity settings, int box) {
        PermissionsRequest before = shadowOf(settings).getLastRequestedPermission();
        settings.findViewById(box).performClick();
        ShadowLooper.idleMainLooper();
        PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        return asked == before ? null : asked;
    }

    private void leave(SettingsActivity settings, int toast) throws Exception {
        settings.onBackPressed();
        FirstRunTest.await("settings left", settings::isFinishing);
        assertEquals(settings.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesKeptOnThePhoneAreSavedAndShownWhenReopened() throws Exception {
        FirstRunTest.newProcess(app, sso, REMOTE, REMOTE.replace("YES", "NO"));
        SettingsActivity settings = openSettings();
        // what the config allows: calendar (with its picker), roaming, remind-me or manual; no messages store
        assertTrue(shown(settings, R.id.LinearLayoutAppointments));
        assertTrue(shown(settings, R.id.buttonCalendarSelect));
        assertFalse(shown(settings, R.id.LinearLayoutMessages));
        assertTrue(checked(settings, R.id.RadioButtonRoamingSync));
        assertTrue(checked(settings, R.id.RadioButtonAutoSync));
        assertEquals(settings.getString(R.string.settings_remind_me_sync),
                ((TextView) settings.findViewById(R.id.RadioButtonAutoSync)).getText().toString());

        settings.findViewById(R.id.RadioButtonNoRoamingSync).performClick();
        settings.findViewById(R.id.RadioButtonManualSync).performClick();
        leave(settings, R.string.alert_settings_saved);

        FirstRunTest.newProcess(app, sso, REMOTE, REMOTE.replace("YES", "NO"));
        SettingsActivity again = openSettings();
        assertTrue(checked(again, R.id.RadioButtonNoRoamingSync));
        assertTrue(checked(again, R.id.RadioButtonManualSync));
        assertFalse(checked(again, R.id.RadioButtonAutoSync));
    }

    @Test
    public void storesKeptOnThePhoneShowWhatTheProfileHoldsAndSaveWithoutRoaming() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        shadowOf(app).grantPermissions(CALENDAR);
        FirstRunTest.newProcess(app, sso, REMOTE, REMOTE.replace("YES", "NO"),
                "<ID>SyncOnRoaming</ID><Enable>YES", "<ID>SyncOnRoaming</ID><Enable>NO");
        SettingsActivity settings = openSettings();
        // both stores are backed up: each box shows it and can be changed
        assertTrue(shown(settings, R.id.checkContacts));
        assertTrue(checked(settings, R.id.checkContacts));
        assertTrue(checked(settings, R.id.checkAppointments));
        assertTrue(settings.findViewById(R.id.checkAppointments).isEnabled());
        assertFalse(shown(settings, R.id.LinearLayoutRoaming));

        settings.findViewById(R.id.checkContacts).performClick();
        leave(settings, R.string.alert_settings_saved);
        SettingsActivity again = openSettings();
        assertFalse(checked(again, R.id.checkContacts));
        assertTrue(checked(again, R.id.checkAppointments));
    }

    @Test
    public void changesKeptOnTheServerReachItAndComeBack() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        shadowOf(app).grantPermissions(CALENDAR);
        // the SSO manager's address given without its path: every request adds it, the save too
        TestConfig.load(app, "http://sso.backup.invalid/ssomanager.osp", "http://127.0.0.1:" + sso.getPort(),
                "<ID>AutoUpdate</ID><Enable>YES", "<ID>AutoUpdate</ID><Enable>NO", "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO");
        signIn();
        SettingsActivity settings = openSettings();
        assertTrue(checked(settings, R.id.checkContacts));
        assertTrue(checked(settings, R.id.checkAppointments));

        settings.findViewById(R.id.checkContacts).performClick();
        leave(settings, R.string.alert_settings_saved);

        assertEquals("0", sso.getSettings(NUMBER).get("Contacts"));
        assertEquals("1", sso.getSettings(NUMBER).get("Calendar"));
        // the change observers are started again for what is backed up now
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull(jobs.getPendingJob(1000));
        assertNotNull(jobs.getPendingJob(1001));
        SettingsActivity again = openSettings();
        assertFalse(checked(again, R.id.checkContacts));
        assertTrue(checked(again, R.id.checkAppointments));
    }

    @Test
    public void aFailedSaveOnTheServerSaysSo() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        sso.stop();
        settings.findViewById(R.id.RadioButtonNoRoamingSync).performClick();
        leave(settings, R.string.alert_connection_error);
    }

    @Test
    public void contactsTurnedOnAskTheirPermissionAndStayOffWhenRefused() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        // the server has contacts on, but the phone does not let the app read them
        assertFalse(checked(settings, R.id.checkContacts));

        PermissionsRequest asked = tick(settings, R.id.checkContacts);
        assertEquals(50, asked.requestCode);
        assertEquals(Arrays.asList(CONTACTS), Arrays.asList(asked.requestedPermissions));
        settings.onRequestPermissionsResult(50, asked.requestedPermissions, new int[] {-1, -1});
        assertFalse(checked(settings, R.id.checkContacts));
        assertEquals(settings.getString(R.string.db_deselected_permission_denied), ShadowToast.getTextOfLatestToast());
        FirstRunTest.await("contacts off saved", settings::isFinishing);
        assertEquals("0", sso.getSettings(NUMBER).get("Contacts"));

        // after one refusal the system suggests a rationale: its OK asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        SettingsActivity again = openSettings();
        assertNull(tick(again, R.id.checkContacts));
        FirstRunTest.press(DialogInterface.BUTTON_POSITIVE);
        asked = shadowOf(again).getLastRequestedPermission();
        assertEquals(50, asked.requestCode);
        shadowOf(app).grantPermissions(CONTACTS);
        again.onRequestPermissionsResult(50, asked.requestedPermissions, new int[] {0, 0});
        assertTrue(checked(again, R.id.checkContacts));
        FirstRunTest.await("contacts on saved", again::isFinishing);
        assertEquals("1", sso.getSettings(NUMBER).get("Contacts"));
    }

    @Test
    public void calendarRefusedForGoodPointsToTheAppSettingsAndOnceAllowedOpensThePicker() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        PermissionsRequest asked = tick(settings, R.id.checkAppointments);
        assertEquals(60, asked.requestCode);
        assertEquals(Arrays.asList(CALENDAR), Arrays.asList(asked.requestedPermissions));
        settings.onRequestPermissionsResult(60, asked.requestedPermissions, new int[] {-1, -1});
        assertFalse(checked(settings, R.id.checkAppointments));

        // refused for good: no request, a dialog that cancels or opens the app's system settings
        assertNull(tick(settings, R.id.checkAppointments));
        FirstRunTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getData().getSchemeSpecificPart());
        assertNull(tick(settings, R.id.checkAppointments));
        FirstRunTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked(settings, R.id.checkAppointments));

        // allowed in the system settings: ticking the box opens the calendar picker by itself, and so does its button
        shadowOf(app).grantPermissions(CALENDAR);
        settings.findViewById(R.id.checkAppointments).performClick();
        assertTrue(checked(settings, R.id.checkAppointments));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CalendarSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(13, picker.requestCode);
        settings.findViewById(R.id.buttonCalendarSelect).performClick();
        assertEquals(CalendarSelectorActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
