/*
 * Runs SyncService.handleCommand for one start intent on its own thread, keeping its blocking
 * waits off the onStart caller.
 */
package app.sync;

import android.content.Intent;

final class SyncStartThread extends Thread {

    private SyncService service;
    private Intent intent;

    SyncStartThread(SyncService service, Intent intent) {
        super();
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        SyncService.handleCommand(service, intent);
    }
}
