/*
 * Dialog click handler that starts the owning RestoreActivity's refresh sync through
 * launchSyncRefresh(), whichever button it is attached to.
 */
package app.sync;

import android.content.DialogInterface;

final class RestoreLowBatteryConfirmListener implements DialogInterface.OnClickListener
{

    private RestoreActivity owner;

    RestoreLowBatteryConfirmListener(RestoreActivity restoreactivity)
    {
        owner = restoreactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.launchSyncRefresh();
    }
}
