package app.sync;

import static app.sync.SignInTest.COUNTRY;
import static app.sync.SignInTest.FULL;
import static app.sync.SignInTest.NUMBER;
import static app.sync.SignInTest.awaitTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.services.SettingsRetrieveJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import standin.sso.SsoServer;

/**
 * J7 (the SSO server's settings applied to the profile with the session id: before a sync and in the daily job 3000;
 * an invalid session id goes back to sign-in) and J19 (the session id moved into the secure preferences after an app
 * update).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionSettingsTest {
    private final EncodingChecker app = (EncodingChecker) RuntimeEnvironment.getApplication();
    private final SsoServer sso = new SsoServer();
    private final SharedPreferences prefs = app.getSharedPreferences("O3SISPrefs", 0);

    @Before
    public void setUp() throws Exception {
        sso.start();
        sso.addAccount(FULL);
        SignInTest.start(app, sso);
    }

    @After
    public void tearDown() {
        sso.stop();
    }

    /** Code sign-in as the waiting screen runs it; returns the session id the server gave. */
    private String signIn() {
        prefs.edit().putString("country_code", COUNTRY).putString("msisdn", NUMBER).commit();
        UpdateNotifier.getInstance().executeAuthenticationFlow(false);
        prefs.edit().putString("auth_code", sso.getLastSms(FULL)).commit();
        assertEquals(0, UpdateNotifier.getInstance().executeAuthenticationFlow(false).resultCode);
        prefs.edit().putString("auth_code", "").commit();
        return sso.getSessionId(FULL);
    }

    private SyncProfile profile() {
        return ProfileManager.getInstance(app).getSelectedProfile();
    }

    private boolean active(int store) {
        return ((DataStoreItem) profile().getDataStoreItemList().get(store)).isActive();
    }

    private static Intent syncNow() {
        return new Intent(RuntimeEnvironment.getApplication(), AutoSyncScreen.class).putExtra("screensync_is_manual", true);
    }

    @Test
    public void dailyJobAppliesTheServerSettingsToTheProfile() throws Exception {
        String sid = signIn();
        Map<String, String> settings = new HashMap<>();
        settings.put("Contacts", "1");
        settings.put("COSCalendar", "10"); // a class of service of 10 or more turns the store off whatever Calendar says
        settings.put("Calendar", "1");
        settings.put("COSSyncType", "2");
        settings.put("BackgroundSync", "0");
        settings.put("NDR-FLAG", "1");
        sso.setSettings(FULL, settings);

        SettingsRetrieveJobService job = Robolectric.buildService(SettingsRetrieveJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        awaitTasks();

        SsoServer.Request retrieve = sso.getRequests().get(sso.getRequests().size() - 1);
        assertEquals("AUTH-SETTINGS-RETRIEVE", retrieve.apiId);
        assertEquals(sid, retrieve.params.get("SID"));
        assertTrue(active(1));
        assertFalse(active(2));
        assertEquals(2, profile().getSyncType());
        assertEquals(0, profile().getBackgroundSync());
        assertEquals(1, profile().getNDRFlag());
    }

    @Test
    public void syncNowAppliesTheServerSettingsBeforeItSyncs() throws Exception {
        signIn();
        Map<String, String> settings = new HashMap<>();
        settings.put("Contacts", "2");
        settings.put("Calendar", "2");
        sso.setSettings(FULL, settings);
        assertTrue(profile().isPIMEnabled());

        AutoSyncScreen screen = Robolectric.buildActivity(AutoSyncScreen.class, syncNow()).setup().get();
        awaitTasks();

        // both stores are off on the server: the sync ends at once with "no database selected"
        assertFalse(profile().isPIMEnabled());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SyncResultActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void invalidSessionIdSendsTheUserBackToSignIn() throws Exception {
        // a known number: a new code is sent and the code screen opens
        prefs.edit().putString("country_code", COUNTRY).putString("msisdn", NUMBER).commit();
        profile().setSSOSessionID(app, "expired");
        Robolectric.buildActivity(AutoSyncScreen.class, syncNow()).setup();
        awaitTasks();
        assertEquals("com.cylevan.o3sis.ScreenAuthWaitingACTION_CODE_AUTH", shadowOf(app).getNextStartedActivity().getAction());

        // no number: the login screen with the sign-in error
        prefs.edit().remove("msisdn").commit();
        AutoSyncScreen screen = Robolectric.buildActivity(AutoSyncScreen.class, syncNow()).setup().get();
        awaitTasks();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MsisdnLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_GENERIC_AUTH_ERROR_DIALOG", next.getAction());
    }

    @Test
    public void appUpdateMovesTheSessionIdIntoTheSecurePreferences() throws Exception {
        String sid = signIn();
        // where an older version kept it
        profile().resetSid(app);
        prefs.edit().putString("https_sid", sid).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();

        assertNull(prefs.getString("https_sid", null));
        assertEquals(sid, profile().getSSOSessionID(app));
        // and it is still the session: the settings retrieve signs in with it
        assertEquals(0, UpdateNotifier.getInstance().getRemoteSettings().resultCode);
    }
}
