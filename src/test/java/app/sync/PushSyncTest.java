package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cylevan.o3sis.handler.FCMService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** J17: a push with Action SAS starts a background sync (or asks first with ConfirmAutoSync). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestConfig.ShadowSettings.class)
public class PushSyncTest {
    private SyncHarness h;

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void sasPushSyncsTheContactsAndSendsTheToken() throws Exception {
        h = SyncHarness.start();
        h.addContact(null, "Ann", "Lee", null, "+111");
        push("SAS");
        Intent sync = shadowOf(h.app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        runSyncService(sync);
        assertEquals(4, SyncContext.instance.syncType);
        assertEquals(1, h.server.items("contacts").size());
        assertTrue(h.server.items("contacts").get(0).contains("N:Lee;Ann"));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, h.server.lastHeader("X-FCM-REGISTRATIONID"));
    }

    @Test
    public void theServiceKeepsTheDeviceAwakeUntilItEnds() throws Exception {
        h = SyncHarness.start();
        h.addContact(null, "Ann", "Lee", null, "+111");
        push("SAS");
        ServiceController<SyncService> service = runSyncService(shadowOf(h.app).getNextStartedService());
        assertEquals(1, h.server.items("contacts").size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // restarted by the system after its process was killed: no intent, nothing to sync, it stops
        service = Robolectric.buildService(SyncService.class).create();
        service.get().onStartCommand(null, 0, 1);
        awaitSyncThreads();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withConfirmAutoSyncThePushAsksFirstAndYesSyncs() throws Exception {
        h = SyncHarness.start("<ID>ConfirmAutoSync</ID><Enable>NO</Enable><DefaultEnable>NO",
                "<ID>ConfirmAutoSync</ID><Enable>YES</Enable><DefaultEnable>YES");
        h.addContact(null, "Ann", "Lee", null, "+111");
        push("SAS");
        assertNull(shadowOf(h.app).getNextStartedService());
        Intent ask = shadowOf(h.app).getNextStartedActivity();
        assertEquals(ConfirmServerPushScreen.class.getName(), ask.getComponent().getClassName());
        ConfirmServerPushScreen screen = Robolectric.buildActivity(ConfirmServerPushScreen.class, ask).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        runSyncService(shadowOf(h.app).getNextStartedService());
        assertEquals(1, h.server.items("contacts").size());

        // without the terms accepted the push is ignored
        h.app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", false).commit();
        push("SAS");
        assertNull(shadowOf(h.app).getNextStartedActivity());
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void otherActionsAndMissingTermsSyncNothing() throws Exception {
        h = SyncHarness.start();
        h.addContact(null, "Ann", "Lee", null, "+111");
        push("PING");
        assertNull(shadowOf(h.app).getNextStartedService());

        // ConfirmAutoSync off: the service starts, finds the terms not accepted and only notifies
        h.app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", false).commit();
        push("SAS");
        runSyncService(shadowOf(h.app).getNextStartedService());
        assertTrue(h.server.items("contacts").isEmpty());
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(43653));
    }

    /** A push with this Action, as the push service hands it to the app. */
    static void push(String action) {
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage.Builder().addData("Action", action).build());
        ShadowLooper.idleMainLooper();
    }

    /** Runs SyncService as the system would for a started intent, until its sync (if any) has ended. */
    static ServiceController<SyncService> runSyncService(Intent intent) throws Exception {
        assertNotNull("no service started", intent);
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        awaitSyncThreads();
        return service;
    }

    /** Waits (bounded) until no sync command or sync thread runs and the main looper has nothing left for them. */
    static void awaitSyncThreads() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 2) {
            assertTrue("sync did not end", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.isAlive() && (t instanceof SyncStartThread || t instanceof AndroidSyncThread);
            }
            quiet = busy ? 0 : quiet + 1;
            if (busy) {
                Thread.sleep(20);
            }
        }
    }
}
