/*
 * Handler that turns message 1 into a sync request and ignores every other code. For message 1 it
 * first notifies the service. It then builds a SyncConfiguration from the service's isRefresh,
 * tryAgainCount and syncCallback plus the message's arg1 and arg2, and applies it to the lazily
 * created SyncContext while holding the UpdateNotifier state lock.
 */
package app.sync;

import android.os.Handler;
import android.os.Message;

import com.cylevan.core.models.SyncConfiguration;

final class SyncHandler extends Handler
{
    private SyncService service;

    SyncHandler(SyncService syncService)
    {
        super();
        service = syncService;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                AppLogger.writeTrace("We need a sync! databases changed");

                service.onDatabasesChanged();
                
                UpdateNotifier updateNotifier = UpdateNotifier.getInstance();
                if (SyncContext.instance == null)
                {
                    SyncContext.instance = new SyncContext();
                }
                SyncContext syncContext = SyncContext.instance;
                SyncConfiguration syncConfig = new SyncConfiguration(
                    service.isRefresh, true, msg.arg1, msg.arg2, 0, service.tryAgainCount, service.syncCallback);
                
                synchronized (updateNotifier.state)
                {
                    updateNotifier.state.applySyncConfiguration(syncContext, syncConfig);
                }
                break;

            default:
                return;
        }
    }
}
