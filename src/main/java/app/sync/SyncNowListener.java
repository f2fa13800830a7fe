/*
 * Dialog click handler that records a positive billing decision. It then applies a new
 * SyncConfiguration, built from the activity's refreshRequested flag and fixed values with no
 * callback, to the activity's SyncContext while holding the UpdateNotifier state lock.
 */
package app.sync;

import android.content.DialogInterface;

import com.cylevan.core.models.SyncConfiguration;

final class SyncNowListener implements DialogInterface.OnClickListener
{
    private AutoSyncScreen activity;

    SyncNowListener(AutoSyncScreen autoSyncScreen)
    {
        activity = autoSyncScreen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.getInstance(activity).recordBillingDecision(true);

        UpdateNotifier updateNotifier = UpdateNotifier.getInstance();
        SyncContext syncContext = activity.syncManager;
        SyncConfiguration syncConfig = new SyncConfiguration(
            activity.refreshRequested, true, 3, -1, 0, -1, null);
        
        synchronized (updateNotifier.state)
        {
            updateNotifier.state.applySyncConfiguration(syncContext, syncConfig);
        }
    }
}
