/*
 * Decides, for the selected sync profile, whether to start a delayed background sync or to run a
 * "remind me" check that may notify the user or start a sync at once. scheduleSync is the entry
 * point: it routes on the profile's sync type, its background flag and config switches, either to
 * BackgroundSyncService.startService or to checkRemindMeSync. The reminder check reads change
 * counters and the last notification time from a shared preferences file, resets those counters,
 * and compares the last sync end against a window of days. Subclasses supply the Service whose
 * context is used throughout.
 */
package app.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenMain;

import java.util.Date;

public abstract class SyncReminderBase {

    /**
     * Context for preferences, local broadcasts and service starts; it is set once by the subclass
     * constructor.
     */
    protected final Service service;

    protected SyncReminderBase(Service service) {
        this.service = service;
    }

    /**
     * Any nonzero sync type needs background sync set to 1: type 1 starts BackgroundSyncService
     * with a first delay of 120 seconds, and other nonzero types run the reminder check. Type 0
     * falls back to global config. With background sync off on a nonzero type, nothing happens.
     */
    protected final void scheduleSync(final String origin) {
        SyncProfile selectedSyncProfile = ProfileManager.getInstance(service).getSelectedProfile();
        final boolean shouldRetry = AppConfig.getBoolean("SyncAutoRetry", false);
        if (selectedSyncProfile.getSyncType() != 0) {
            if (selectedSyncProfile.getBackgroundSync() == 1) { // check if sync is activated
                if (selectedSyncProfile.getSyncType() == 1) { // sync every:
                    int[] selectedDelaySeconds = buildDelaySeconds(selectedSyncProfile, 120, shouldRetry);
                    BackgroundSyncService.startService(service, origin, selectedDelaySeconds);
                } else {
                    checkRemindMeSync(origin);
                }
            }
        } else {
            // When the global RemindMeOfSync flag is on, AutoSync is never consulted, even if the
            // profile's own reminder flag is false.
            if (AppConfig.getBoolean("RemindMeOfSync", false)) {
                if (AppConfig.getProfileBoolean("RemindMeOfSync", ProfileManager.getInstance(service)
                        .getSelectedProfile(), true)) {
                    checkRemindMeSync(origin);
                }
            } else {
                if (AppConfig.getBoolean("AutoSync", true) && AppConfig.getProfileBoolean("AutoSync",
                        ProfileManager.getInstance(service).getSelectedProfile(), false)) {

                    int[] selectedDelaySeconds = buildDelaySeconds(selectedSyncProfile, 120, shouldRetry);
                    BackgroundSyncService.startService(service, origin, selectedDelaySeconds);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: a running sync clears the counters and returns, a notification
     * already shown today returns without clearing, then the stale-sync test runs, then the
     * change-count test. Any exception is logged and swallowed, so callers never see a failure.
     */
    private void checkRemindMeSync(String origin) {
        try {
            AppLogger.writeTrace("Checking for Remind Me Sync...");
            // Creates the shared SyncContext on first use so syncRunning can be read.
            if (SyncContext.instance == null) {
                SyncContext.instance = new SyncContext();
            }

            if (SyncContext.instance.syncRunning) {
                AppLogger.writeTrace("Not performing Remind Me sync check. A synchronization is already running...");
                clearChangeCounters();
                return;
            }

            SyncProfile selectedSyncProfile = ProfileManager.getInstance(service).getSelectedProfile();
            // With no recorded sync end, the last sync counts as now, so the stale-sync branch
            // cannot fire and only the change count can trigger.
            long lastSyncStartTime = System.currentTimeMillis();
            if (selectedSyncProfile.getSyncEnd() != null) {
                lastSyncStartTime = selectedSyncProfile.getSyncEnd().getTime();
            }
            long todayInMillis = System.currentTimeMillis();
            SharedPreferences prefs = service.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
            int contactChanges = prefs.getInt("conchanges", 0);
            long lastNotificationTime = prefs.getLong("lastNotification", 0);
            int imageChanges = prefs.getInt("imgchanges", 0);
            int videoChanges = prefs.getInt("vidchanges", 0);
            int appointmentChanges = prefs.getInt("apptchanges", 0);
            boolean isUserSubscribed = prefs.getBoolean("hassub", false);
            boolean isTermsAccepted = AppConfig.getBoolean("TermsAndConditions", true);
            //Only show notification once a day.
            if(isNotifiedToday(lastNotificationTime))
            {
               AppLogger.writeTrace("We have already seen the notification for remind me sync today. skipping till tomorrow!");
               return;
            }
            String text = AppConfig.getResourceString(R.string.notification_data_changed_text);
            String title= AppConfig.getResourceString(R.string.notification_title);
            // Both values go through Integer.parseInt, so a non-numeric config value throws, and
            // the outer catch ends the check with no notification and no sync.
            int maxChanges = Integer.parseInt(AppConfig.getConfigString("RemindMeNoOfChanges", "15"));
            int timerInterval = Integer.parseInt(AppConfig.getConfigString("RemindMeTimerInterval", "7"));
            AppLogger.writeTrace("TOTAL CHANGES: " + (contactChanges + imageChanges + videoChanges + appointmentChanges));
            AppLogger.writeTrace("CON CHANGES: " + contactChanges);
            AppLogger.writeTrace("VID CHANGES: " + videoChanges);
            AppLogger.writeTrace("IMG CHANGES: " + imageChanges);
            AppLogger.writeTrace("APT CHANGES: " + appointmentChanges);
            AppLogger.writeTrace("LAST SYNC WAS: " + lastSyncStartTime);
            AppLogger.writeTrace("1 WEEK BACK..: " + (todayInMillis - (timerInterval * 86400000L)));
            // Example: with an interval of 7, the cutoff is now minus 604,800,000 ms; a sync that
            // ended eight days ago is older than that and takes this branch. The long literal
            // keeps the product from overflowing int.
            if (lastSyncStartTime < todayInMillis - (timerInterval * 86400000L)) {
                AppLogger.writeTrace("we have not synchronized successfully in one week. show notification.");
                // Unsubscribed users get a notification only if terms are accepted, and their
                // counters are reset either way; subscribed users go on to startBackgroundSync
                // instead.
                if (!isUserSubscribed) {
                    if (isTermsAccepted) {
                        AppLogger.writeTrace("show notification -> end up in T&C screen");
                        SsoPreferences.showNotification(android.R.drawable.stat_notify_sync, service, 23565255, title, text, ScreenMain.class);
                        AnalyticsTracker.getInstance(service).recordRemindMeNotification();
                    }
                    clearChangeCounters();
                } else {
                    AppLogger.writeTrace("continue with remind me flow... checking dependencies...");
                    startBackgroundSync(origin);
                }
                // Returning here keeps the change-count branch from also acting in the same call.
                return;
            }
            // Example: with the default threshold of 15, ten contact changes plus five image
            // changes add up to 15 and trigger.
            if (contactChanges + imageChanges + videoChanges + appointmentChanges >= maxChanges) {
                AppLogger.writeTrace("more than " + maxChanges + " items have been changed. show notification.");
                if (!isUserSubscribed) {
                    if (isTermsAccepted) {
                        AppLogger.writeTrace("show notification -> end up in T&C screen");
                        SsoPreferences.showNotification(android.R.drawable.stat_notify_sync, service, 23565255, title, text, ScreenMain.class);
                        AnalyticsTracker.getInstance(service).recordRemindMeNotification();
                    }
                    clearChangeCounters();
                } else {
                    AppLogger.writeTrace("continue with remind me flow... checking dependencies...");
                    startBackgroundSync(origin);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeTrace(e.getMessage() + e.toString());
        }
    }
    
    //check if the user has already been notified today.
    protected static boolean isNotifiedToday(long lastNotificationTime) {
	  // A stored time of 0 gives a 1970 date, which never matches today. Day-of-month, month and
	  // year are read in the default time zone.
	  Date currentDate = new Date(System.currentTimeMillis());
	  Date lastNotificationDate = new Date(lastNotificationTime);//last notification time
	  //Date is deprecated, so compare date and month and year!
	  String currDateStr = currentDate.getDate() + "." + currentDate.getMonth() + "." + currentDate.getYear();
	  String lastNotDate = lastNotificationDate.getDate() + "." + lastNotificationDate.getMonth() + "." + lastNotificationDate.getYear();
	  AppLogger.writeTrace("checking for current date: " + currDateStr);
	  AppLogger.writeTrace("checking for last notification date: " + lastNotDate);
	  boolean isNotifiedToday = currDateStr.equals(lastNotDate);
	  if (isNotifiedToday) {
	      return true;
	  }

        return false;
    }

    /**
     * When the LowBattery feature is on and the battery check fails, it returns before clearing
     * the counters, so a later check still sees them. Otherwise it resets the counters and builds
     * delays with a first delay of zero.
     */
    private void startBackgroundSync(String origin) {
        SyncProfile selectedSyncProfile = ProfileManager.getInstance(service).getSelectedProfile();
        boolean batteryOkay = SsoPreferences.isBatteryOkForSync(service, selectedSyncProfile);
        boolean batteryFeatureEnabled = AppConfig.getBoolean("LowBattery", true);
        AppLogger.writeTrace("batteryOkay=" + batteryOkay);
        AppLogger.writeTrace("batteryFeatureEnabled=" + batteryFeatureEnabled);
        if(batteryFeatureEnabled && !batteryOkay) {
            AppLogger.writeTrace("battery feature enabled and battery is NOT ok. cancelling background sync.");
            return;
        }

        final boolean shouldRetry = AppConfig.getBoolean("SyncAutoRetry", false);
        clearChangeCounters();
        int[] selectedDelaySeconds = buildDelaySeconds(selectedSyncProfile, 0, shouldRetry);

        // Cancels BackgroundSyncService's pending timer so a delayed sync does not run alongside
        // this immediate one.
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(BackgroundSyncService.cancelTimerAction));
        // Recording the time makes isNotifiedToday block further reminder checks until the date
        // changes.
        SsoPreferences.saveLastNotificationTime(service);
        Intent intent = new Intent(service, SyncService.class);
        intent.putExtra("try_again", Integer.valueOf(0));
        intent.putExtra("backgroundsync_delay_second", selectedDelaySeconds);
        intent.putExtra("type_of_trigger", 2);
        intent.putExtra(SyncService.TRIGGER_ORIGIN, origin);
        intent.putExtra("isSas", false);

        service.startService(intent);

        AnalyticsTracker.getInstance(service).recordRemindMeNotification();
    }

    private void clearChangeCounters() {
        SharedPreferences prefs = service.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("conchanges", 0);
        e.putInt("imgchanges", 0);
        e.putInt("vidchanges", 0);
        e.putInt("apptchanges", 0);
        // commit writes synchronously, so the reset is stored before the caller continues.
        e.commit();
    }

    /**
     * Example: a first delay of 120 with retry intervals {300, 600} gives {120, 300, 600}; with
     * retry off it gives {120}.
     */
    private static int[] buildDelaySeconds(SyncProfile selectedSyncProfile, int firstDelaySeconds, boolean shouldRetry) {
        int[] delaySeconds;
        if(shouldRetry) {
            int[] autoRetryIntervals = AppConfig.getAutoRetryIntervals(selectedSyncProfile);
            delaySeconds = new int[autoRetryIntervals.length + 1];
            //first delay, followed by the retry intervals
            System.arraycopy(autoRetryIntervals, 0, delaySeconds, 1, autoRetryIntervals.length);
            delaySeconds[0] = firstDelaySeconds;
        } else {
            delaySeconds = new int[] { firstDelaySeconds };
        }
        return delaySeconds;
    }
}
