/*
 * Handles incoming Firebase data messages that ask the app to sync. Only messages whose Action
 * entry is exactly "SAS" go on; for those it registers the sync implementation classes, reloads
 * the remote customization, and then either opens a confirmation screen or starts SyncService
 * directly. Confirmation applies only when the ConfirmAutoSync setting is true both globally and
 * for the selected profile, and in that branch a missing subscription flag drops the message. The
 * direct start passes a delay schedule that begins with an immediate attempt followed by the
 * profile's retry intervals.
 */
package com.cylevan.o3sis.handler;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import app.sync.AnalyticsTracker;
import app.sync.AppConfig;
import app.sync.AppLogger;
import app.sync.ConfirmServerPushScreen;
import app.sync.DataStoreItemImpl;
import app.sync.DefaultStorageHandler;
import app.sync.DefaultSyncProfile;
import app.sync.ProfileManager;
import app.sync.RemoteCustoUpdater;
import app.sync.SyncService;
import app.sync.UpdateNotifier;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Statistics are initialised for every message, before any filtering.
        UpdateNotifier.getInstance();
        UpdateNotifier.initStatistics(this);
        // Messages without data, and data messages without an Action key, end here with no further
        // action.
        if (remoteMessage.getData().size() > 0) {
            AppLogger.writeTrace("FCM RemoteMessage : " + remoteMessage.getData());


            if (remoteMessage.getData().containsKey("Action")) {

                String sas = remoteMessage.getData().get("Action");

                // String.matches needs the whole value to fit the pattern, so only an exact "SAS"
                // passes, and a value such as "SAS1" is ignored.
                if (!sas.matches("SAS")) {
                    AppLogger.writeTrace("FCM Service => Not SAS SMS, ignore.");
                    return;
                }
                AppLogger.writeTrace("RECEIVED SAS FROM SERVER");

                // Sets the same implementations as the boot receiver, before the customization and
                // profile lookups below use them.
                StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
                SimpleDateFormat.setImplementation(SimpleDateFormat.class);
                SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
                DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);

                final RemoteCustoUpdater remoteCustoUpdater = new RemoteCustoUpdater(this);
                remoteCustoUpdater.loadRemoteCustomization();

                // The global setting decides first; the subscription flag and the profile setting
                // are read only when it is true.
                final boolean shouldConfirm = AppConfig.getBoolean("ConfirmAutoSync", false);


                if (shouldConfirm) {
                    final SyncProfile profile = ProfileManager.getInstance(this).getSelectedProfile();

                    final boolean hassub = this.getSharedPreferences("O3SISLauncherPrefs", MODE_PRIVATE).getBoolean("hassub", false);
                    // A missing flag counts as not subscribed, so the message is dropped.
                    if (!hassub) {
                        AppLogger.writeTrace("USER HAS NOT SUBSCRIBED. IGNORING SAS");
                        return;
                    }

                    if (AppConfig.getProfileBoolean("ConfirmAutoSync", profile, false)) {


                        final Intent iConfirm = new Intent(this, ConfirmServerPushScreen.class);
                        iConfirm.addFlags(Intent.FLAG_FROM_BACKGROUND);
                        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
                        iConfirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(iConfirm);


                    } else {
                        // Both paths that skip confirmation record the same auth result before
                        // starting the sync.
                        AnalyticsTracker.getInstance(this).recordBinaryAuthResult(2, true);
                        startBackgroundSync(this);
                    }
                } else {

                    AnalyticsTracker.getInstance(this).recordBinaryAuthResult(2, true);
                    startBackgroundSync(this);
                }
            }


        }
    }

    private static void startBackgroundSync(final FCMService service) {
        AppLogger.writeTrace("BACKGROUND SYNC STARTED BY SMSBroadcastReceiver");
        final Intent iBackground = new Intent(service, SyncService.class);
        iBackground.addFlags(Intent.FLAG_FROM_BACKGROUND);
        iBackground.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iBackground.putExtra("isSas", true);
        final int[] retryIntervals = AppConfig.getAutoRetryIntervals(ProfileManager.getInstance(service).getSelectedProfile());
        // The schedule is one slot longer than the retry intervals: slot 0 is a zero delay for the
        // first attempt, and the intervals are copied in from slot 1. For example, intervals {60,
        // 300} give {0, 60, 300}.
        final int[] delaySeconds = new int[retryIntervals.length + 1];
        System.arraycopy(retryIntervals, 0, delaySeconds, 1, retryIntervals.length);
        delaySeconds[0] = 0;
        iBackground.putExtra("backgroundsync_delay_second", delaySeconds);
        iBackground.putExtra("try_again", 0);
        iBackground.putExtra("type_of_trigger", 4);

        service.startService(iBackground);
    }
}
