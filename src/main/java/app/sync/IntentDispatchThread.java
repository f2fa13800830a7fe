package app.sync;

import android.content.Intent;

/**
 * Runs readIntentExtras for the service on this thread rather than the caller's.
 */
final class IntentDispatchThread extends Thread {
    private Intent intent;
    private BackgroundSyncService owner;

    IntentDispatchThread(BackgroundSyncService owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    public final void run() {
        this.owner.readIntentExtras(this.intent);
    }
}
