package com.cylevan.core.syncml.handler;

import android.content.Context;

/**
 * The party that started a sync: it is told when a session starts and ends, and it holds the
 * abort flag that the engine polls between steps.
 */
public interface SyncTriggerHandler {
    public void abortDueToDeactivation();
    public void abortDueToUpdate(String message);
    public void enableSyncTrigger(Context context);
    public void disableSyncTrigger();
    public void abortSync();
    public boolean isSyncAborted();
    public void setAbortSync(boolean requestAbort);
    public void startSync();
}
