/*
 * Holds two separate jobs in one class. As the callback for the welcome wizard's authentication
 * request, httpDone closes the wizard's progress dialog and routes to the main screen. The static
 * checkSyncReminder needs no instance. It reads global and profile settings to decide whether the
 * selected profile is in reminder mode. If the configured number of days has passed since the last
 * sync, there are local changes and no notification was recorded today, it either posts a reminder
 * notification or, for subscribed users, starts a background SyncService run. Change counters and
 * the last notification time come from the "O3SISLauncherPrefs" shared preferences.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;
import com.cylevan.o3sis.ScreenMain;

import java.util.Date;

/**
 * A callback handler to handle the response received for the authentication
 * request started by the welcome wizard.
 *
 */
public final class SyncReminderCheck implements HttpCallback {

	/**
	 * Sets launchMainOnResume before the result is checked, so even on the early return the main
	 * screen opens on the wizard's next onResume. A result that parses to 0, such as "0", returns
	 * here and leaves the wizard showing. A null result or any other number, such as "1", starts
	 * ScreenMain now and finishes the wizard.
	 */
	@Override
	public void httpDone(final int requestId, final String result,
			final int httpStatusCode) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		activity.launchMainOnResume = true;
		if (result != null) {
			if (Integer.parseInt(result) == 0) {
				return;
			}
		}
		activity.startActivity(new Intent(activity, ScreenMain.class));
		activity.finish();
	}

	/**
	 * The wizard whose dialog and flag httpDone touches; only the one-argument constructor sets
	 * it.
	 */
	private WelcomeWizardActivity activity;

	/**
	 * @param act
	 *            the WelcomeWizardActivity context.
	 */
	SyncReminderCheck(final WelcomeWizardActivity act) {
		activity = act;
	}

	/**
	 * Leaves activity null; checkSyncReminder is static and does not use it.
	 */
	public SyncReminderCheck() {
	}
	
	public static void checkSyncReminder(Context context) {
		// Registers the storage, date format, profile and data store implementations with their
		// factories before any profile is read.
		StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);

		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
		DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);
		
		SyncProfile profile = ProfileManager.getInstance(context)
                .getSelectedProfile();
        if (profile == null) return;
		boolean isAutoSync = AppConfig.getProfileBoolean("AutoSync", profile,
                false);
        boolean isRemindMe = AppConfig.getProfileBoolean("RemindMeOfSync",
                profile, true);
        boolean isAutoSyncEnabled = AppConfig.getBoolean("AutoSync", true);
        boolean isRemindMeEnabled = AppConfig.getBoolean("RemindMeOfSync",
                false);
        // With the global RemindMeOfSync feature on, reminder mode is the inverse of the profile's
        // RemindMeOfSync flag, which defaults to true, so the mode is off by default. Otherwise,
        // with global AutoSync on, it is the inverse of the profile's AutoSync flag, which
        // defaults to false, so the mode is on by default. With both features off it stays false.
        boolean isRemindMeMode = false;
        if (isRemindMeEnabled) {
            isRemindMeMode = !isRemindMe;
        } else {
            if (isAutoSyncEnabled) {
                isRemindMeMode = !isAutoSync;
            } else {
                isRemindMeMode = false;
            }
        }
        if (!isRemindMeMode) {
            AppLogger
            .writeTrace("Sync mode is not set to Remind me sync. "
                    + "ignore sync reminder check");
            return;
        }
        long currentTime = System.currentTimeMillis();
        
        // Defaults to the current time when the profile has no recorded sync end, so the elapsed
        // check below fails and no reminder fires until a sync has finished.
        long lastSyncEnd = System.currentTimeMillis();
        if (profile.getSyncEnd() != null) {
            lastSyncEnd = profile.getSyncEnd().getTime();
        }
        String interval = AppConfig
                .getString("ManualTimerInterval", "30");
        int syncInt = Integer.parseInt(interval);
        // Checking if the configured number of days has elapsed since previous sync
        AppLogger
        .writeTrace("autosync is: false. checking monthly sync reminder.");
        // The interval is in days. 24L forces long arithmetic: the default 30 days is 30 ×
        // 86,400,000 = 2,592,000,000 ms, which is beyond the int maximum. A sync that ended 31
        // days ago passes this check; one that ended 29 days ago does not.
        if (lastSyncEnd < (currentTime - (syncInt * 24L * 60 * 60 * 1000))) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "O3SISLauncherPrefs",
                            Context.MODE_PRIVATE);
            int tmpConChanges = prefs.getInt("conchanges", 0);
            int tmpImgChanges = prefs.getInt("imgchanges", 0);
            int tmpVidChanges = prefs.getInt("vidchanges", 0);
            boolean userHasSubscribed = prefs.getBoolean("hassub", false);
            boolean isToDisplayTnC = AppConfig.getBoolean(
                    "TermsAndConditions", true);
            AppLogger
            .writeTrace("Last sync is more than 1 month ago! trigger remind me"
                    + " notification...");
            String notificationText = AppConfig
                    .getResourceString(R.string.notification_data_changed_text);
            String notificationTitle = AppConfig
                    .getResourceString(R.string.notification_title);

            AppLogger.writeTrace("TOTAL CHANGES: "
                    + (tmpConChanges + tmpImgChanges + tmpVidChanges));
            AppLogger.writeTrace("CON CHANGES: " + tmpConChanges);
            AppLogger.writeTrace("VID CHANGES: " + tmpVidChanges);
            AppLogger.writeTrace("IMG CHANGES: " + tmpImgChanges);
            AppLogger.writeTrace("LAST SYNC WAS: " + lastSyncEnd);
            AppLogger.writeTrace("userHasSubscribed: " + userHasSubscribed);
            AppLogger.writeTrace("isToDisplayTnC: " + isToDisplayTnC);
            // A missing lastNotification reads as 0, the epoch, which never falls on today's date.
            long lastNotif = new Date(prefs.getLong("lastNotification", 0L))
                    .getTime();

            Date now = new Date(System.currentTimeMillis());
            Date last = new Date(lastNotif);

            // Day, month and year come from the deprecated Date getters, where the month is
            // 0-based and the year is offset by 1900. Both strings are built the same way, so only
            // their equality matters: two times on the same local calendar day give equal strings
            // and stop a second reminder that day.
            String currentDate = now.getDate() + "." + now.getMonth()
                    + "." + now.getYear();
            String lastKnowDate = last.getDate() + "." + last.getMonth()
                    + "." + last.getYear();
            AppLogger.writeTrace("checking for current date: "
                    + currentDate);
            AppLogger.writeTrace("checking for last notification date: "
                    + lastKnowDate);

            boolean same = currentDate.equals(lastKnowDate);
            if (same) {
                AppLogger
                .writeTrace("We have already seen the notification for "
                        + "remind me sync today. skipping till tomorrow!");
                return;
            }
            
            // Only act when there are local data changes
            if (tmpConChanges + tmpImgChanges + tmpVidChanges > 0) {
            	// Unsubscribed users only get a notification, and only when terms and conditions
            	// are to be displayed; with that flag off nothing happens. Subscribed users get an
            	// immediate background sync instead.
            	if (!userHasSubscribed) {
            		if (isToDisplayTnC) {
            			
            		AppLogger.writeTrace("show notification -> end"
            		        + " up in T&C screen");
            		SsoPreferences.showNotification(
            				android.R.drawable.stat_notify_sync, 
            				context,
            				23565255,
            				notificationTitle, notificationText,
            				ScreenMain.class);
            		AnalyticsTracker
            		.getInstance(context)
            		.recordRemindMeNotification();
            		}
            	} else {
            		boolean batteryOkay = SsoPreferences.isBatteryOkForSync(
            				context,
            				ProfileManager.getInstance(context)
            				.getSelectedProfile());
            		boolean batteryFeatureEnabled = AppConfig.getBoolean(
            				"LowBattery", true);
            		AppLogger.writeTrace("batteryOkay=" + batteryOkay);
            		AppLogger.writeTrace("batteryFeatureEnabled="
            				+ batteryFeatureEnabled);
            		// Battery level blocks the sync only when the LowBattery feature is enabled;
            		// with it disabled the sync starts whatever the battery reports.
            		if (batteryFeatureEnabled && !batteryOkay) {
            			AppLogger
            			.writeTrace("battery feature enabled and "
            					+ "battery is NOT ok. cancelling background sync.");
            			return;
            		}
            		// Counters are zeroed and the notification time is saved before the service
            		// starts, so the next check starts again from zero changes.
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putInt("conchanges", 0);
            		editor.putInt("imgchanges", 0);
            		editor.putInt("vidchanges", 0);
            		editor.commit();
            		SsoPreferences.saveLastNotificationTime(context);
            		Intent serviceIntent = new Intent(context,
            				SyncService.class);
            		serviceIntent.putExtra(
            				"type_of_trigger",
            				2);
            		serviceIntent
            		.putExtra(
            				SyncService.TRIGGER_ORIGIN,
            				SyncService.ORIGIN_SYNC_BACKLIGHTMANAGER);
            		serviceIntent.putExtra("isSas", false);
            		context.startService(serviceIntent);
            		AnalyticsTracker
            		.getInstance(context)
            		.recordRemindMeNotification();
            	}
            }
        }
	}
}
