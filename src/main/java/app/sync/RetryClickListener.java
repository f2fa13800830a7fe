package app.sync;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

/**
 * Click listener for the details and try-again buttons.
 *
 */
final class RetryClickListener implements View.OnClickListener {
    /**
     * Activity reference.
     */
    private SyncResultActivity activity;

    /**
     * Constructor to initialize activity reference.
     *
     * @param activity reference of activity to initialize.
     */
    RetryClickListener(SyncResultActivity activity) {
        this.activity = activity;
    }

    /**
     * Finish the activity and open the summary or start a retry.
     *
     * @param view clicked button.
     */
    @Override
    public final void onClick(View view) {
        // The result screen is finished first in every case. Any other view id does nothing more.
        activity.finish();

        switch (view.getId()) {
            case R.id.btn_details:
                Intent intent = new Intent(activity, SummaryActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.btn_try_again:
                // 3 is used for a normal retry and 4 when a refresh was requested. The value is
                // passed straight to the service.
                int syncType = 3;
                if (activity.refreshRequested) {
                    syncType = 4;

                    // The restore event is recorded only when tracking is enabled.
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
                    if (tracker.isEnable()) {
                        tracker.recordAction("mobileapp/restore/autoretry/enter", tracker.actionPrefix + "mobileapp/restore/autoretry/enter", null, 0L);
                    }
                } else {
                    // The sync event is recorded only when tracking is enabled.
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
                    if (tracker.isEnable()) {
                        tracker.recordAction("mobileapp/sync/autoretry/enter", tracker.actionPrefix + "mobileapp/sync/autoretry/enter", null, 0L);
                    }
                }

                // Send statistics immediately
                UpdateNotifier un = UpdateNotifier.getInstance();
                // Statistics are sent before the retry service is started.
                un.forceSendStatistics(activity);

                // The retry reuses this screen's retryInfo and refresh options, so both must still
                // be set after finish().
                BackgroundSyncService.startServiceWithOptions(activity,
                        SyncService.ORIGIN_SYNC_TRY_AGAIN,
                        activity.retryInfo, 0,
                        activity.refreshRequested,
                        activity.refreshOptions,
                        syncType,
                        3);

                // Show toast for automatic retry
                Toast toast = Toast.makeText(activity, AppConfig.getResourceString(R.string.alert_retry), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
        }
    }

}
