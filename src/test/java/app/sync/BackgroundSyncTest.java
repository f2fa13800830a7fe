package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.services.CalendarObserverJobService;
import com.cylevan.o3sis.services.ContactObserverJobService;
import com.cylevan.o3sis.services.RemindMeSyncJobService;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.sso.SsoServer;

/** J18: background syncs after contact and calendar changes, remind-me, try again, boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestConfig.ShadowSettings.class)
public class BackgroundSyncTest {
    /** Automatic sync on change: the operator offers automatic sync only, the user has it on. */
    private static final String[] AUTOMATIC = {
        "<ID>AutoSync</ID><Enable>YES</Enable><DefaultEnable>NO", "<ID>AutoSync</ID><Enable>YES</Enable><DefaultEnable>YES",
        "<ID>RemindMeOfSync</ID><Enable>YES", "<ID>RemindMeOfSync</ID><Enable>NO" };

    private SyncHarness h;

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void afterABootAContactChangeIsUploadedInTheBackground() throws Exception {
        h = SyncHarness.start(AUTOMATIC);
        JobScheduler jobs = (JobScheduler) h.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the receiver the manifest names
        ShadowLooper.idleMainLooper();
        assertNotNull(jobs.getPendingJob(1000));
        assertNotNull(jobs.getPendingJob(1001));
        JobInfo remindMe = jobs.getPendingJob(2000);
        assertEquals(7 * 86400000L, remindMe.getIntervalMillis());
        assertTrue(remindMe.isPersisted());

        h.addContact(null, "Ann", "Lee", null, "+111");
        runJob(ContactObserverJobService.class);
        BackgroundSyncService waiting = startBackgroundService();
        assertTrue("no timer before the sync", BackgroundSyncService.cancelTimer());
        new DelayedServiceStop(waiting, SyncService.ORIGIN_CONTACT_OBSERVER).run(); // its 120 s are over
        PushSyncTest.runSyncService(shadowOf(h.app).getNextStartedService());
        assertEquals(1, h.server.items("contacts").size());
        assertTrue(h.server.items("contacts").get(0).contains("N:Lee;Ann"));
    }

    @Test
    public void remindMeAsksOnceTheChangesReachTheLimitAndYesUploads() throws Exception {
        h = SyncHarness.start("<ID>AutoSync</ID><Enable>YES", "<ID>AutoSync</ID><Enable>NO",
                "<ID>RemindMeNoOfChanges</ID><Value>15", "<ID>RemindMeNoOfChanges</ID><Value>1");
        h.addContact(null, "Ann", "Lee", null, "+111");
        runJob(ContactObserverJobService.class);
        startSyncService(shadowOf(h.app).getNextStartedService());
        answerPermissionDialog(true);
        PushSyncTest.awaitSyncThreads();
        assertEquals(1, h.server.items("contacts").size());
    }

    @Test
    public void theReminderJobNotifiesAManualUserWhoHasNotSyncedForAMonth() throws Exception {
        h = SyncHarness.start("<ID>RemindMeOfSync</ID><Enable>YES</Enable><DefaultEnable>YES",
                "<ID>RemindMeOfSync</ID><Enable>YES</Enable><DefaultEnable>NO");
        prefs().edit().putBoolean("hassub", false).commit();
        ProfileManager profiles = ProfileManager.getInstance(h.app);
        SyncProfile profile = profiles.getSelectedProfile();
        profile.setSyncEnd(new Date(System.currentTimeMillis() - 31 * 86400000L));
        profiles.setSelectedProfile(profile);
        runJob(RemindMeSyncJobService.class);
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull("no changes, no reminder", shadowOf(nm).getNotification(23565255));

        h.addContact(null, "Ann", "Lee", null, "+111");
        runJob(ContactObserverJobService.class);
        assertNull(shadowOf(h.app).getNextStartedService());
        runJob(RemindMeSyncJobService.class);
        Notification reminder = shadowOf(nm).getNotification(23565255);
        assertEquals(h.app.getString(R.string.notification_data_changed_text),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aFailedBackgroundSyncIsTriedAgainAfterTheConfiguredDelays() throws Exception {
        h = SyncHarness.start("<Value>60,300,900</Value>", "<Value>1,1</Value>");
        h.addContact(null, "Ann", "Lee", null, "+111");
        h.setNetwork(false);
        PushSyncTest.push("SAS");
        PushSyncTest.runSyncService(shadowOf(h.app).getNextStartedService());
        for (int tryAgain = 1; tryAgain <= 2; tryAgain++) {
            if (tryAgain == 2) {
                h.setNetwork(true);
            }
            Intent retry = shadowOf(h.app).getNextStartedService();
            assertEquals(BackgroundSyncService.class.getName(), retry.getComponent().getClassName());
            assertEquals(tryAgain, retry.getIntExtra("backgroundsyncthread.try_again", -1));
            long start = System.currentTimeMillis();
            Robolectric.buildService(BackgroundSyncService.class, retry).create().startCommand(0, 1);
            Intent sync;
            while ((sync = shadowOf(h.app).getNextStartedService()) == null) {
                assertTrue("the try again did not start", System.currentTimeMillis() - start < 10_000);
                Thread.sleep(20);
            }
            assertTrue(System.currentTimeMillis() - start >= 1000);
            assertTrue(h.server.items("contacts").isEmpty());
            PushSyncTest.runSyncService(sync);
        }
        assertEquals(1, h.server.items("contacts").size());
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void changesAreCountedAndTheLimitStartsTheRemindMeSync() throws Exception {
        h = SyncHarness.start("<ID>AutoSync</ID><Enable>YES", "<ID>AutoSync</ID><Enable>NO",
                "<ID>RemindMeNoOfChanges</ID><Value>15", "<ID>RemindMeNoOfChanges</ID><Value>2");
        runJob(ContactObserverJobService.class);
        runJob(ContactObserverJobService.class); // within a second: the same change
        assertEquals(1, prefs().getInt("conchanges", 0));
        assertNull(shadowOf(h.app).getNextStartedService());
        runJob(CalendarObserverJobService.class);
        Intent sync = shadowOf(h.app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(2, sync.getIntExtra("type_of_trigger", -1));
        assertEquals(0, prefs().getInt("conchanges", -1) + prefs().getInt("apptchanges", -1));

        SyncContext.instance.syncRunning = true; // nothing is counted during a sync
        runJob(CalendarObserverJobService.class);
        SyncContext.instance.syncRunning = false;
        prefs().edit().putBoolean("hassub", false).commit(); // counted, but no sync without the terms
        runJob(CalendarObserverJobService.class);
        runJob(CalendarObserverJobService.class);
        assertEquals(2, prefs().getInt("apptchanges", 0));
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void roamingAndLowBatteryRefuseBackgroundSyncs() throws Exception {
        h = SyncHarness.start();
        h.addContact(null, "Ann", "Lee", null, "+111");
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        PushSyncTest.push("SAS");
        PushSyncTest.runSyncService(shadowOf(h.app).getNextStartedService());
        assertNull(shadowOf(h.app).getNextStartedActivity());
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setIsNetworkRoaming(true);
        shadowOf(phone).setSimCountryIso("de");
        shadowOf(phone).setNetworkCountryIso("fr");
        BackgroundSyncService.startService(h.app, SyncService.ORIGIN_CONTACT_OBSERVER, new int[] {0});
        startBackgroundService();
        Intent asks = shadowOf(h.app).getNextStartedService(); // roaming sync is on: SyncService asks first
        assertNotNull(asks);
        assertEquals(SyncService.class.getName(), asks.getComponent().getClassName());
        PushSyncTest.push("SAS");
        startSyncService(shadowOf(h.app).getNextStartedService());
        answerPermissionDialog(false);
        PushSyncTest.awaitSyncThreads();
        SyncProfile profile = ProfileManager.getInstance(h.app).getSelectedProfile();
        assertFalse(AppConfig.getProfileBoolean("SyncOnRoaming", profile, true));
        PushSyncTest.push("SAS"); // the answer holds: no question, no sync
        PushSyncTest.runSyncService(shadowOf(h.app).getNextStartedService());
        assertNull(shadowOf(h.app).getNextStartedActivity());
        BackgroundSyncService.startService(h.app, SyncService.ORIGIN_CONTACT_OBSERVER, new int[] {0});
        startBackgroundService();
        assertNull(shadowOf(h.app).getNextStartedService());
        assertTrue(h.server.items("contacts").isEmpty());
    }

    @Test
    public void anExpiredSessionIsRenewedByTheSmsEachTimeABackgroundSyncNeedsIt() throws Exception {
        SsoServer sso = new SsoServer();
        sso.start();
        try {
            sso.addAccount(SignInTest.FULL);
            h = SyncHarness.start("<ID>SettingsSavedRemotely</ID><Enable>NO", "<ID>SettingsSavedRemotely</ID><Enable>YES",
                    "http://sso.backup.invalid/ssomanager.osp", sso.getUrl());
            h.app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putString("country_code", SignInTest.COUNTRY)
                    .putString("msisdn", SignInTest.NUMBER).commit();
            TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setSubscriberId("655010000000001");
            shadowOf(h.app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);

            // the server does not know the session id: silent sign-in, the new one comes by SMS
            PushSyncTest.push("SAS");
            ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
                    shadowOf(h.app).getNextStartedService()).create().startCommand(0, 1);
            awaitCommandWaits();
            byte[] sms = sso.getLastSms(SignInTest.FULL).getBytes(StandardCharsets.US_ASCII); // the server's SMS
            h.app.sendBroadcast(SignInTest.dataSms(sms, 16001));
            PushSyncTest.awaitSyncThreads();
            SsoServer.Request retrieve = sso.getRequests().get(sso.getRequests().size() - 1);
            assertEquals("AUTH-SETTINGS-RETRIEVE", retrieve.apiId);
            assertEquals(sso.getSessionId(SignInTest.FULL), retrieve.params.get("SID"));
            // both stores are on, the calendar may be read but the contacts may not: no sync
            assertEquals(h.app.getString(R.string.operation_aborted_permission_denied),
                    shadowOf(nm).getNotification(98233).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // expired again, a second start reaches the same service: it waits again, and no SMS comes in 30 s
            ProfileManager.getInstance(h.app).getSelectedProfile().setSSOSessionID(h.app, "expired");
            service.startCommand(0, 2);
            awaitCommandWaits();
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            PushSyncTest.awaitSyncThreads();
            assertEquals(h.app.getString(R.string.conf_auto_sync_warning_message),
                    shadowOf(nm).getNotification(98233).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            sso.stop();
        }
    }

    @Test
    public void theChangeServiceObservesTheContactsAgainWhenItIsCreatedAgain() throws Exception {
        h = SyncHarness.start();
        Robolectric.buildService(PimChangeService.class).create().destroy();
        ServiceController<PimChangeService> again = Robolectric.buildService(PimChangeService.class).create();
        assertFalse(shadowOf(h.app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        again.destroy();
    }

    @Test
    public void aMandatoryUpdateEndsABackgroundSync() throws Exception {
        h = SyncHarness.start();
        h.addContact(null, "Ann", "Lee", null, "+111");
        UpdateNotifier.getInstance().updateState(13, 0);
        PushSyncTest.push("SAS");
        ServiceController<SyncService> service = PushSyncTest.runSyncService(shadowOf(h.app).getNextStartedService());
        assertTrue(h.server.items("contacts").isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification update = shadowOf(nm).getNotification(98233);
        assertEquals(h.app.getString(R.string.mandatory_update_message),
                update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private SharedPreferences prefs() {
        return h.app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
    }

    /** Runs a job as JobScheduler does when its trigger fires. */
    private void runJob(Class<? extends JobService> job) {
        Robolectric.setupService(job).onStartJob(null);
        ShadowLooper.idleMainLooper();
    }

    private BackgroundSyncService startBackgroundService() {
        Intent intent = shadowOf(h.app).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(BackgroundSyncService.class, intent).create().startCommand(0, 1).get();
    }

    private static void startSyncService(Intent intent) {
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** Waits (bounded) until SyncService shows its question and waits for it, then answers it. */
    private void answerPermissionDialog(boolean yes) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (shadowOf(h.app).peekNextStartedActivity() == null || !commandWaits()) {
            assertTrue("no question asked", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent ask = shadowOf(h.app).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(PermissionDialogActivity.class, ask).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (bounded) until SyncService's command waits (for the SMS with the session id). */
    private static void awaitCommandWaits() throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!commandWaits()) {
            assertTrue("the service does not wait", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean commandWaits() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SyncStartThread && t.getState() == Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }
}
