package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J1 (the launcher opens; a first run goes to the terms screen) and J2 (the bundled settings document is read into
 * the config tables at app start).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    private static ActivityController<ScreenMain> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ScreenMain.class, intent).setup();
    }

    @Test
    public void firstRunSendsTheUserToTheTermsScreen() {
        ScreenMain main = launch().get();

        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Terms accepted and the wizard seen on the installed version, with the phone permission granted. */
    private static Application termsAcceptedOnThisVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", true).commit();
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putInt("hasversion", versionCode).commit();
        return app;
    }

    @Test
    public void afterTermsAndWizardTheMainScreenOffersSyncAndRestore() throws Exception {
        termsAcceptedOnThisVersion();

        ScreenMain main = launch().get();

        assertFalse(main.isFinishing());
        View sync = main.findViewById(R.id.btnSyncNow);
        View restore = main.findViewById(R.id.btnRestore);
        assertEquals(View.VISIBLE, sync.getVisibility());
        assertTrue(restore.isEnabled());
    }

    @Test
    public void whileASyncRunsTheLauncherHandsOnToTheSyncScreenOnly() throws Exception {
        Application app = termsAcceptedOnThisVersion();
        TestConfig.newProcess(app);
        // a sync started from the sync screen is running; signed out, the main screen would ask for the number
        SyncContext.instance = new SyncContext();
        SyncContext.instance.syncRunning = true;
        new SyncMLClient(null, null, null, null, null, null, Robolectric.buildActivity(AutoSyncScreen.class).get(),
                null, null, app);
        try {
            ScreenMain main = launch().get();

            assertTrue(main.isFinishing());
            assertEquals(AutoSyncScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            SyncContext.instance = null;
        }
    }

    @Test
    public void bundledSettingsAreReadIntoTheConfigTables() {
        // EncodingChecker.onCreate has parsed res/raw/settings.xml (J2).
        assertTrue(AppConfig.getConfigString("SSOManagerURL", "").endsWith("ssomanager.osp"));
        assertEquals("10", AppConfig.getProfileValue("LowBattery", null, "x"));
        assertTrue(AppConfig.getBoolean("AllowRestore", false));
        assertFalse(AppConfig.getBoolean("ConfirmAutoSync", true));
        assertTrue(AppConfig.isDatabaseEnabled(1));
        SyncProfile profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getSelectedProfile();
        assertEquals("contacts", AppConfig.getDatabaseServer("Contacts", null));
        assertTrue(profile != null);
    }
}
