/*
 * Broadcast receiver that ends background sync when its broadcast arrives: it cancels the timer
 * held statically by BackgroundSyncService, then stops the service instance given to its
 * constructor.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CancelSyncReceiver	extends BroadcastReceiver {
    private BackgroundSyncService service;

    CancelSyncReceiver(BackgroundSyncService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context,Intent intent){
        AppLogger.writeTrace("BackgroundSyncThread.cancelBroadCastReceiver.onReceive():Cancelling timer and stopping the service");
        BackgroundSyncService.cancelTimer();
        service.stopSelf();
    }
}
