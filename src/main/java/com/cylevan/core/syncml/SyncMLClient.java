/*
 * Holds the handlers a sync needs and runs syncs against the selected profile. The constructor
 * registers the object as the shared instance and settles on a profile, falling back to a saved or
 * newly created "Default". Each initiateSync builds a fresh ClassicSCLSession, hands it the
 * handlers and the active data stores, and runs performSync. After that it records per-store
 * results and saves the profile. Accessors that read the session reflect only the most recent
 * sync.
 */
package com.cylevan.core.syncml;

import android.content.Context;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.AutoUpdateHandler;
import com.cylevan.core.syncml.handler.CryptoHandler;
import com.cylevan.core.syncml.handler.CustoUpdateHandler;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.core.syncml.handler.FileHandler;
import com.cylevan.core.syncml.handler.HttpHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import app.sync.AutoSyncScreen;
import app.sync.ProfileManager;

public class SyncMLClient
{
  private static SyncMLClient instance;
  private SCLSession session;
  private CryptoHandler cryptoHandler;
  private FileHandler fileHandler;
  private HttpHandler httpHandler;
  private EnvironmentHandler environmentHandler;
  private DBHandler dbHandler;
  private ProgressListener progressListener;
  private SyncTriggerHandler syncTriggerHandler;
  private AutoUpdateHandler autoUpdateHandler;
  private CustoUpdateHandler custoUpdateHandler;
  private SyncProfile profile;
  
  /**
   * Throws until the constructor has run at least once; each later construction replaces the
   * returned object.
   */
  public static SyncMLClient getInstance()
  {
    if (instance == null) {
      throw new IllegalStateException("SyncMLClient instance not created");
    }
    return instance;
  }
  
  /**
   * Reads the session directly, so call it only after initiateSync has created a session; size and
   * networkDuration return 0 before that.
   */
  public int getMaxObjSize()
  {
    return this.session.getM_MaxObjSize();
  }
  
  public int getMaxMsgSize()
  {
    return this.session.getM_MaxMsgSize();
  }
  
  public long size()
  {
    if (this.session == null) {
      return 0L;
    }
    return this.session.size();
  }
  
  public long networkDuration()
  {
    if (this.session == null) {
      return 0L;
    }
    return this.session.networkDuration();
  }
  
  public SyncMLClient(CryptoHandler cryptoHandler, FileHandler fileHandler, HttpHandler httpHandler, EnvironmentHandler environmentHandler, DBHandler dbHandler, ProgressListener progressListener, SyncTriggerHandler syncTriggerHandler, AutoUpdateHandler autoUpdateHandler, CustoUpdateHandler custoUpdateHandler, Context context)
  {
    // Set before the profile lookup, so if that lookup throws, getInstance still returns this
    // partly built object.
    instance = this;
    this.cryptoHandler = cryptoHandler;
    this.fileHandler = fileHandler;
    this.httpHandler = httpHandler;
    this.environmentHandler = environmentHandler;
    this.dbHandler = dbHandler;
    this.progressListener = progressListener;
    this.syncTriggerHandler = syncTriggerHandler;
    this.autoUpdateHandler = autoUpdateHandler;
    this.custoUpdateHandler = custoUpdateHandler;
    
    this.profile = ProfileManager.getInstance(context).getSelectedProfile();
    // Fallback order is the selected profile, then one named "Default", then a new empty "Default"
    // that is saved. Whichever of the last two is used becomes the selected profile.
    if (this.profile == null)
    {
      this.profile = ProfileManager.getInstance(context).getProfile("Default");
      if (this.profile == null)
      {
        this.profile = ProfileManager.getInstance(context).createEmptySyncProfile("Default");
        ProfileManager.getInstance(context).saveProfile(this.profile);
      }
      ProfileManager.getInstance(context).setSelectedProfile(this.profile);
    }
    else if (ProfileManager.getInstance(context).profileUpdateRequired(this.profile))
    {
      ProfileManager.getInstance(context).updateProfile(this.profile);
    }
  }
  
  public void reset(Context context)
  {
    // Replaces the held profile with a new empty "Default" and saves it without calling
    // setSelectedProfile. The next initiateSync still starts from the selected profile.
    this.profile = ProfileManager.getInstance(context).createEmptySyncProfile("Default");
    ProfileManager.getInstance(context).saveProfile(this.profile);
  }
  
  /**
   * synchronized so that two syncs on one client cannot interleave their use of session and
   * profile.
   */
  public synchronized void initiateSync(boolean slowsync, boolean userInitiated, boolean refresh, Context context, int syncType, int pluginId)
  {
    this.profile = ProfileManager.getInstance(context).getSelectedProfile();
    // dsItems comes from this profile object and is reused after performSync, so the per-store
    // results land in the same profile that is saved on success.
    Hashtable dsItems = this.profile.getDataStoreItemList();
    
    this.profile.setSyncStart(new Date(System.currentTimeMillis()));
    
    this.session = new ClassicSCLSession(this.syncTriggerHandler, context, refresh, syncType, pluginId);
    this.session.setCryptoHandler(this.cryptoHandler);
    this.session.setDBHandler(this.dbHandler);
    this.session.setHttpHandler(this.httpHandler);
    this.session.setProgressListener(this.progressListener);
    this.session.setFileHandler(this.fileHandler);
    this.session.setEnvironmentHandler(this.environmentHandler);
    this.session.setCustoUpdateHandler(this.custoUpdateHandler);
    
    // Progress is reset to 0 of 0 before any data store is counted.
    this.progressListener.setCurrentProgressValue(0);
    this.progressListener.setProgressMaximum(0);
    int dsCount = 0;
    // The same code is used when no data store is active. These early returns skip the profile
    // save at the end, so the start time set above is not saved.
    if (dsItems.isEmpty())
    {
      AutoSyncScreen.setSyncStatus(Status.fHaveNoDB);
      return;
    }
    Enumeration enumItems = dsItems.elements();
    while (enumItems.hasMoreElements())
    {
      DataStoreItem dsItem = (DataStoreItem)enumItems.nextElement();
      // Only active stores are handed to setAlertDB. Inactive ones are skipped here and marked as
      // not included after a successful sync.
      if (dsItem.isActive())
      {
        this.session.setAlertDB(dsItem, context);
        dsCount++;
      }
    }
    if (dsCount == 0)
    {
      AutoSyncScreen.setSyncStatus(Status.fHaveNoDB);
      return;
    }
    // The abort check comes after the stores are registered but before any network work.
    if (this.syncTriggerHandler.isSyncAborted())
    {
      AutoSyncScreen.setSyncStatus(Status.fCancel);
      return;
    }
    // Only a successful run stamps the end time, the refresh flag and the per-store results.
    if (this.session.performSync(slowsync, userInitiated))
    {
      this.profile.setSyncEnd(new Date());
      this.profile.setRefresh(refresh);
      

      enumItems = dsItems.elements();
      while (enumItems.hasMoreElements())
      {
        DataStoreItem dsItem = (DataStoreItem)enumItems.nextElement();
        if (dsItem.isActive())
        {
          dsItem.setIncludedInLastSync(true);
          dsItem.setLastSyncDate(new Date().getTime());
          // Each active store copies the status the session left; after a successful
          // ClassicSCLSession run that status is fOK.
          dsItem.setLastSyncStatus(AutoSyncScreen.getSyncStatus());
        }
        else
        {
          dsItem.setIncludedInLastSync(false);
        }
      }
    }
    else
    {
      // On failure the selected profile is fetched again from ProfileManager, and that profile is
      // the one saved below.
      this.profile = ProfileManager.getInstance(context).getSelectedProfile();
    }
    ProfileManager.getInstance(context).saveProfile(this.profile);
  }
  
  public CryptoHandler getCryptoHandler()
  {
    return this.cryptoHandler;
  }
  
  public FileHandler getFileHandler()
  {
    return this.fileHandler;
  }
  
  public HttpHandler getHttpHandler()
  {
    return this.httpHandler;
  }
  
  public EnvironmentHandler getEnvironmentHandler()
  {
    return this.environmentHandler;
  }
  
  public DBHandler getDbHandler()
  {
    return this.dbHandler;
  }
  
  public ProgressListener getProgressListener()
  {
    return this.progressListener;
  }
  
  public SyncTriggerHandler getSyncTriggerHandler()
  {
    return this.syncTriggerHandler;
  }
  
  public AutoUpdateHandler getAutoUpdateHandler()
  {
    return this.autoUpdateHandler;
  }
  
  public CustoUpdateHandler getCustoUpdateHandler() {
    return this.custoUpdateHandler;
  }
  
  public void recoverOriginalDataStoreItemState(SyncProfile profile)
  {
    // The stored value is a "^"-separated list of records, each "type#active#syncType". For
    // example, "5#true#2^7#false#1" makes the type 5 store active and the type 7 store inactive.
    String originalState = (String)profile.getConfigValue("DataStoreOriginalState");
    if (originalState == null) {
      return;
    }
    String[] records = StringUtil.split(originalState, "^", 0);
    for (int i = 0; i < records.length; i++)
    {
      String[] dsIstate = StringUtil.split(records[i], "#", 0);
      DataStoreItem item = getDataStoreItem(profile, Integer.parseInt(dsIstate[0]));
      // Only the exact text "true" activates a store; any other value, including "TRUE",
      // deactivates it.
      if (dsIstate[1].equals("true")) {
        item.setActive(true);
      } else {
        item.setActive(false);
      }
      // A non-numeric type or sync type makes Integer.parseInt throw NumberFormatException, and
      // records before it stay applied.
      int syncType = Integer.parseInt(dsIstate[2]);
      // A saved slow sync is restored as a fast sync, so recovery never brings back the slow sync
      // type.
      if (syncType == SCLEngine.fSlowSync) {
        syncType = SCLEngine.fFastSync;
      }
      item.setM_SyncType(syncType);
    }
  }
  
  /**
   * Searches the given profile by data type. When nothing matches, a
   * DataStoreItemFactory item is returned and this method does not add it to the list.
   */
  private DataStoreItem getDataStoreItem(SyncProfile profile, int dataType)
  {
    // When several items share a data type, the first one the Hashtable enumeration yields wins,
    // and that order is not defined.
    Hashtable items = profile.getDataStoreItemList();
    Enumeration enumItems = items.elements();
    while (enumItems.hasMoreElements())
    {
      DataStoreItem item = (DataStoreItem)enumItems.nextElement();
      if (item.getDataType() == dataType) {
        return item;
      }
    }
    return DataStoreItemFactory.getDataStoreItem(dataType);
  }
  
  public void setSyncTriggerHandler(SyncTriggerHandler syncTriggerHandler)
  {
    this.syncTriggerHandler = syncTriggerHandler;
    // The new handler also goes to the current session, if there is one, not only to sessions
    // created later.
    if (this.session != null) {
      this.session.setSyncTriggerHandler(this.syncTriggerHandler);
    }
  }
  
  public void setProgressListener(ProgressListener progressListener)
  {
    this.progressListener = progressListener;
    // As with the trigger handler, an existing session gets the new listener too.
    if (this.session != null) {
      this.session.setProgressListener(this.progressListener);
    }
  }
  
  public void cleanStreams()
  {
    // Does nothing before the first initiateSync; after that it cleans up the most recent session.
    if (this.session != null) {
      this.session.cleanUp();
    }
  }
}
