/*
 * Runs one classic sync as a fixed chain: connect, initializeSync, initialize, sendData,
 * receiveData, then finishSync, with pump() and an abort check after each step. The first failing
 * step or abort returns false, and only a full run sets fOK.
 */
package com.cylevan.core.syncml;

import android.content.Context;

import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import app.sync.AutoSyncScreen;
import app.sync.AppLogger;

class ClassicSCLSession
  extends SCLSession
{
  public ClassicSCLSession(SyncTriggerHandler syncTriggerHandler, Context context, boolean refresh, int syncType, int pluginId)
  {
    super(syncTriggerHandler, context, refresh, syncType, pluginId);
  }
  
  @Override
  public boolean performSync(boolean slow, boolean userForced)
  {
    String url = m_SyncMLURL;
    if (!m_Http.connect(url))
    {
      // Later failures return false without setting a status here.
      AutoSyncScreen.setSyncStatus(Status.fNetworkError);
      return false;
    }
    initializeSync();
    pump();
    // A current action of 0 after the first pump also ends the sync, before authentication starts.
    if ((this.syncTriggerHandler.isSyncAborted()) || (profile.getCurrentAction() == 0))
    {
      return false;
    }
    // The data type is reset to -1 each time a new phase is set, here and again before finalizing.
    profile.setCurrentAction(SYNC_ACTION_AUTHENTICATING);
    profile.setCurrentDataType(-1);
    if (!initialize())
    {
      AppLogger.writeTrace("initialize() failed");
      
      return false;
    }
    pump();
    if (this.syncTriggerHandler.isSyncAborted()) {
      return false;
    }
    if (!sendData())
    {
      AppLogger.writeTrace("sendData failed");
      
      return false;
    }
    pump();
    if (this.syncTriggerHandler.isSyncAborted()) {
      return false;
    }
    if (!receiveData())
    {
      AppLogger.writeTrace("receiveData() failed");
      
      return false;
    }
    pump();
    if (this.syncTriggerHandler.isSyncAborted()) {
      return false;
    }
    profile.setCurrentAction(SYNC_ACTION_FINALIZING);
    profile.setCurrentDataType(-1);
    finishSync();

    // The success status is set only after finishSync returns, so fOK marks a run that went
    // through every step.
    AutoSyncScreen.setSyncStatus(Status.fOK);
    return true;
  }
}
