package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevan.o3sis.ScreenMain;
import com.cylevan.o3sis.services.SettingsRetrieveJobService;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.update.UpdateDescriptorServer;

/**
 * J15: the update descriptor is read where the app reads it; an optional update (code above the app's 12) offers
 * the download on the main screen, a mandatory one ends sync, restore and sign-in with the update message and its
 * download link (code 1000); codes at or below 12 and an unreadable descriptor leave the state as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String DOWNLOAD = "http://download.backup.invalid/app.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UpdateDescriptorServer descriptor = new UpdateDescriptorServer();
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        // the app-start check (EncodingChecker -> UpdateCheckTask) of the bundled placeholder ends first
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(30, TimeUnit.SECONDS);
        descriptor.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", true).commit();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putInt("hasversion", version).commit();
        TestConfig.load(app, "http://update.backup.invalid/update.xml", descriptor.getUrl(),
                "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO");
        // process singletons outlive a test's Application: the notifier starts again for this one
        newProcess();
        EncodingChecker.upgradeChecked = true;
    }

    @After
    public void tearDown() throws Exception {
        descriptor.stop();
        TestConfig.clearInstance(UpdateNotifier.class);
        TestConfig.clearInstance(AnalyticsTracker.class);
        EncodingChecker.upgradeChecked = false;
    }

    @Test
    @SuppressWarnings("removal")
    public void optionalUpdateFoundBySettingsRetrieveOffersTheDownloadOnTheMainScreen() throws Exception {
        descriptor.setDescriptor(0, 13, DOWNLOAD);
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());

        // the daily settings retrieve (job 3000) as the system runs it
        SettingsRetrieveJobService job = Robolectric.buildService(SettingsRetrieveJobService.class).create().get();
        job.onStartJob(null);
        AlertDialog offer = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals(app.getString(R.string.conf_optional_update_message),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertTrue(UpdateNotifier.getInstance().isOptionalUpdate());

        // Yes opens the download and ends the process
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            fail("the process did not end");
        } catch (SecurityException exit) {
            assertEquals("exit", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(DOWNLOAD, nextView(main).getDataString());
    }

    @Test
    public void mandatoryUpdateEndsSyncRestoreAndSignInWithTheUpdateMessage() throws Exception {
        descriptor.setDescriptor(13, 0, DOWNLOAD);

        // Sync now (settings kept on the server: they are retrieved first, with the update check)
        Intent sync = new Intent(app, AutoSyncScreen.class).putExtra("screensync_is_manual", true);
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<AutoSyncScreen> syncController = Robolectric.buildActivity(AutoSyncScreen.class, sync).setup();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !running.contains(t)).collect(Collectors.toList());
        answerMandatoryUpdate(syncController.get());
        assertTrue(UpdateNotifier.getInstance().isMandatoryUpdate());
        // the screen's progress timers end with it
        assertEquals(2, timers.size());
        syncController.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(1000);
            assertFalse(timer.isAlive());
        }

        // Restore
        answerMandatoryUpdate(Robolectric.buildActivity(RestoreActivity.class).setup().get());

        // Sign-in with a phone number
        MsisdnLoginActivity login = Robolectric.buildActivity(MsisdnLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtCountryCode)).setText("27");
        ((EditText) login.findViewById(R.id.txtMSISDN)).setText("821234567");
        login.findViewById(R.id.btnLogin).performClick();
        answerMandatoryUpdate(login);
        assertEquals(3, descriptor.requests());
    }

    @Test
    public void updateStateFollowsTheDescriptorCodes() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter(UpdateNotifier.ACTION_STATE_UPDATED));

        check(12, 12, "active", 0); // codes at or below the app's change nothing
        check(0, 13, "optional", 1);
        check(13, 13, "mandatory", 2);
        check(12, 13, "optional", 3);
        check(0, 12, "active", 4);
        check(13, 0, "mandatory", 5);

        // a descriptor that cannot be read changes nothing: none served (404), then the server down
        UpdateDescriptorServer other = new UpdateDescriptorServer();
        other.start();
        TestConfig.load(app, "http://update.backup.invalid/update.xml", other.getUrl());
        runCheck();
        assertState("mandatory", 5);
        other.stop();
        runCheck();
        assertState("mandatory", 5);

        // the codes are kept: a new process starts in the state they give
        newProcess();
        assertState("mandatory", 5);
        TestConfig.load(app, "http://update.backup.invalid/update.xml", descriptor.getUrl());
        check(0, 0, "active", 6);
    }

    private void check(int mandatory, int optional, String state, int broadcastsSoFar) {
        descriptor.setDescriptor(mandatory, optional, DOWNLOAD);
        runCheck();
        assertState(state, broadcastsSoFar);
    }

    /** The check as the sign-in and the settings retrieve run it. */
    private static void runCheck() {
        UpdateNotifier.getInstance().performUpdateCheck(true);
        ShadowLooper.idleMainLooper();
    }

    private void assertState(String state, int broadcastsSoFar) {
        UpdateNotifier notifier = UpdateNotifier.getInstance();
        assertEquals(state, notifier.isMandatoryUpdate() ? "mandatory" : notifier.isOptionalUpdate() ? "optional" : "active");
        assertEquals(broadcastsSoFar, broadcasts);
    }

    /** Waits (bounded) for a dialog of the type to show. */
    private static Dialog awaitDialog(Class<? extends Dialog> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
            assertTrue("no " + type.getSimpleName() + " shown", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The screen shows the mandatory update message with the download link; OK opens the link and ends it. */
    private void answerMandatoryUpdate(Activity screen) throws Exception {
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) awaitDialog(android.support.v7.app.AlertDialog.class);
        assertEquals(app.getString(R.string.mandatory_update_message) + "\n" + DOWNLOAD,
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DOWNLOAD, nextView(screen).getDataString());
        assertTrue(screen.isFinishing());
    }

    private static Intent nextView(Activity screen) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next;
            }
        }
        fail("nothing viewed");
        return null;
    }

    private void newProcess() throws Exception {
        TestConfig.clearInstance(UpdateNotifier.class);
        UpdateNotifier.initialize((EncodingChecker) app);
    }

    /** Stands for the process end (System.exit) that follows opening the download. */
    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit");
        }
    }
}
