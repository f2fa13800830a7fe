/*
 * Runs one sync or restore pass on its own thread. It records a start event, switches the sync
 * trigger off, may stop early on the remote settings, and then waits for a blacklist check. After
 * that it calls SyncMLClient.initiateSync and records an outcome event chosen from the screen's
 * sync status. BlacklistManager hands its result back through onResult(), which writes two
 * volatile flags that run() polls, so the two threads share only those flags. SyncContext.instance
 * is created lazily wherever it is used, and finishSync is called on each of run()'s return paths.
 */
package app.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements BooleanCallback so that the shared BlacklistManager can report the check result back
 * to this thread through onResult().
 */
public final class AndroidSyncThread extends Thread implements BooleanCallback
{
    private ContextWrapper context;
    private SyncMLClient syncClient;
    /**
     * When true, the pass is a restore. That selects the restore event names, the manager's
     * forRestore flag and non-destructive mode, and the media scan and data store recovery after
     * the sync.
     */
    private boolean refreshSync = false;
    /**
     * When true, the remote settings lookup and its two early stops are skipped entirely.
     */
    private boolean skipStateCheck;
    private int defaultSyncType;
    /**
     * A value of -1 means "use the fallback type" when an analytics event name is chosen. The
     * start and fail events fall back to defaultSyncType; the cancel event falls back to
     * SyncContext's syncType.
     */
    private int syncType;
    /**
     * End events report System.currentTimeMillis() minus this value as their duration, so the
     * caller must pass a currentTimeMillis timestamp.
     */
    private long startTime;
    private int retryCount;
    private SyncProgressListener callback;
    /**
     * Only read, just before initiating. When false, run() returns inside the first try, so its
     * finally cleanup still runs but no outcome event is recorded.
     */
    private boolean shouldInitiate = true;
    /**
     * Kept in a field so that the early-stop branches and the end of run() can switch the trigger
     * back on.
     */
    private SyncTriggerHandler syncTriggerHandler = null;
    private SyncProfile profile = null;
    /**
     * Written by whichever thread runs the blacklist check and read by the polling loop in run().
     * Volatile makes that write visible across threads.
     */
    private volatile boolean blackListFinished = false;
    private volatile boolean blackListPassed = false;

    public AndroidSyncThread(
        SyncMLClient syncClient, boolean refreshSync, ContextWrapper context, boolean skipStateCheck, int defaultSyncType,
        int syncType, long startTime, int retryCount, SyncProgressListener callback)
    {
        AppLogger.writeTrace((new StringBuilder()).append("SYNC THREAD CREATED. Options: RefreshSync->").append(refreshSync).toString());
        this.syncClient = syncClient;
        this.refreshSync = refreshSync;
        this.context = context;
        this.skipStateCheck = skipStateCheck;
        this.defaultSyncType = defaultSyncType;
        this.syncType = syncType;
        this.startTime = startTime;
        this.callback = callback;
        this.retryCount = retryCount;
    }

    @Override
    public final void run()
    {
        (LocalBroadcastManager.getInstance(context)).sendBroadcast(new Intent(BackgroundSyncService.cancelTimerAction));
        AppLogger.writeTrace("SYNC THREAD STARTED");
        // The reported retry count is reduced by the number of data stores that have no configured
        // retry interval. For example, retryCount 2 with 3 data store ids and 1 interval gives 2 -
        // (3 - 1) = 0, which is reported as RetryCount 1.
        int retries = retryCount;

        if (callback != null)
        {
            int dsIds[] = callback.getDataStoreIds();
            int retryIntervals[] = AppConfig.getAutoRetryIntervals(profile);
            if (dsIds != null && retryIntervals.length < dsIds.length)
            {
                retries -= dsIds.length - retryIntervals.length;
            }
        }     
        // A restore records a single restore start event; any other pass records a sync start
        // event named after its type.
        if (refreshSync)
        {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            if (SyncContext.instance == null)
            {
                SyncContext.instance = new SyncContext();
            }
            boolean isBigOperation = SyncContext.instance.bigOperationFlag == 1;
            if (analyticsTracker.isEnable())
            {
                Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                pars.put("1", new String[] {
                    "Network", SsoPreferences.isWifiConnected(analyticsTracker.context) ? "Wifi" : "MNO"
                });
                // Key "2" is added only when the shared context's bigOperationFlag is exactly 1.
                // Its value repeats the same network check as key "1".
                if (isBigOperation)
                {
                    pars.put("2", new String[] {
                        "Big-operation", SsoPreferences.isWifiConnected(analyticsTracker.context) ? "Wifi" : "MNO"
                    });
                }
                // Key "3" is sent only for a non-negative count and is reported one higher. A
                // count of -1 therefore leaves the key out, and 0 is reported as 1.
                if (retries >= 0)
                {
                    pars.put("3", new String[] {
                        "RetryCount", String.valueOf(retries + 1)
                    });
                }
                analyticsTracker.recordAction("mobileapp/restore/start", analyticsTracker.actionPrefix + "mobileapp/restore/start", pars, 0L);
            }
        }
        else
        {
            // For example, syncType -1 with defaultSyncType 3 gives tp 3, so
            // "mobileapp/sync/start/user" is recorded. Type 2 and any unlisted value fall to the
            // remindme action.
            int tp = syncType == -1 ? defaultSyncType : syncType;
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            if (SyncContext.instance == null)
            {
                SyncContext.instance = new SyncContext();
            }
            boolean isBigOperation = SyncContext.instance.bigOperationFlag == 1;
            if (analyticsTracker.isEnable())
            {
                Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                pars.put("1", new String[] {
                    "Network", SsoPreferences.isWifiConnected(analyticsTracker.context) ? "Wifi" : "MNO"
                });
                if (isBigOperation)
                {
                    pars.put("2", new String[] {
                        "Big-operation", SsoPreferences.isWifiConnected(analyticsTracker.context) ? "Wifi" : "MNO"
                    });
                }
                if (retries >= 0)
                {
                    pars.put("3", new String[] {
                        "RetryCount", String.valueOf(retries + 1)
                    });
                }
                String action;
                switch (tp)
                {
                    case 1:
                        action = "mobileapp/sync/start/auto";
                        break;
                    case 3:
                        action = "mobileapp/sync/start/user";
                        break;
                    case 4:
                        action = "mobileapp/sync/start/sas";
                        break;
                    default:
                        action = "mobileapp/sync/start/remindme";
                        break;
                }
                analyticsTracker.recordAction(action, analyticsTracker.actionPrefix + action, pars, 0L);
            }
        }       
        // The selected profile is loaded fresh on each pass, after the start event has been
        // recorded, and every later step uses it.
        profile = ProfileManager.getInstance(context).getSelectedProfile();
        SyncTriggerHandler syncTriggerHandler = syncClient.getSyncTriggerHandler();
        this.syncTriggerHandler = syncTriggerHandler;
        if (syncTriggerHandler != null)
        {
            // The trigger stays off from here until an early-stop branch or the end of the normal
            // path switches it on again.
            syncTriggerHandler.disableSyncTrigger();
        }
        
        // Without skipStateCheck, a missing remote settings response or certain resultCode
        // values stop the run before any sync. Each such stop sets a screen state, re-enables the
        // trigger and finishes the sync context.
        if (!skipStateCheck)
        {
            SsoResponse sso = UpdateNotifier.getInstance().getRemoteSettings();

            // Status 4 covers both a missing settings response and resultCode -2.
            if (sso == null || sso.resultCode == -2)
            {
                SyncTriggerHandler localSyncTriggerHandler = this.syncTriggerHandler;
                AutoSyncScreen.setSyncStatus(4);
                if (localSyncTriggerHandler != null)
                {
                    localSyncTriggerHandler.enableSyncTrigger(context);
                }
                if (SyncContext.instance == null)
                {
                    SyncContext.instance = new SyncContext();
                }
                SyncContext.instance.finishSync(context);
                return;
            }
            // Result code 1000 is copied straight into the screen status before the run stops.
            if (sso != null && sso.resultCode == 1000)
            {
                SyncTriggerHandler localSyncTriggerHandler = this.syncTriggerHandler;
                AutoSyncScreen.setSyncStatus(1000);
                if (localSyncTriggerHandler != null)
                {
                    localSyncTriggerHandler.enableSyncTrigger(context);
                }
                if (SyncContext.instance == null)
                {
                    SyncContext.instance = new SyncContext();
                }
                SyncContext.instance.finishSync(context);
                return;
            }
        }

        // The profile is saved before the blacklist check. It is saved again later, after its URL
        // and credentials are refreshed.
        ProfileManager.getInstance(context).saveProfile(profile);

        // Restore mode, or a profile NDR flag of 1, turns this on only while the
        // "NonDestructiveRestore" setting is true, which is its default. In this mode an already
        // loaded, named blacklist lets the check pass without starting a new thread.
        boolean isNDRMode = (refreshSync || profile.getNDRFlag() == 1) && AppConfig.getBoolean("NonDestructiveRestore", true);
        // The wait below ends only through onResult(). This loop calls onResult() for a data store
        // item of data type 1; a profile without one passes the check at once.
        blackListFinished = false;
        if (profile.getDataStoreItemList().get(new Integer(1)) == null)
        {
            onResult(true);
        }
        // Items of any other data type are only logged. If more than one type-1 item reports, the
        // last onResult() call decides blackListPassed.
        for (Enumeration<?> e = profile.getDataStoreItemList().elements(); e.hasMoreElements();)
        {
            DataStoreItem dsi = (DataStoreItem) e.nextElement();
            AppLogger.writeTrace((new StringBuilder()).append("found datatype: ").append(dsi.getDataType()).append(" with active: ").append(dsi.isActive()).toString());
            if (dsi.getDataType() == 1)
            {
                if (dsi.isActive())
                {
                    AppLogger.writeTrace((new StringBuilder()).append("AndroidSyncThread.execute: Contact Db is active. Performing BlackList check").toString());
                    ContextWrapper c = context;
                    boolean isBlacklistForRestore = refreshSync;
                    int defaultSyncType = this.defaultSyncType;
                    // The manager is a lazily created singleton. Its retryCount, forRestore and
                    // callback fields are overwritten for this pass, so any earlier caller stops
                    // receiving results.
                    if (BlacklistManager.instance == null)
                    {
                        BlacklistManager.instance = new BlacklistManager(c);
                    }
                    BlacklistManager bm = BlacklistManager.instance;
                    bm.retryCount = defaultSyncType;
                    bm.forRestore = isBlacklistForRestore;
                    bm.callback = this;

                    // The check runs the manager's handler on a new thread unless non-destructive
                    // mode is on and a blacklist with a non-empty name is already held. In that
                    // case it reports a pass at once through the callback just assigned.
                    if (!(isNDRMode && bm.blacklist != null && !TextUtils.isEmpty(bm.blacklist.name)))
                    {
                        (new Thread(bm.handler)).start();
                    }
                    else
                    {
                        bm.callback.onResult(true);
                    }
                }
                else
                {
                    AppLogger.writeTrace((new StringBuilder()).append("AndroidSyncThread.execute: Contact Db is inactive. Skipping BlackList check").toString());
                    // An inactive contact store is treated as a passed check, so the wait below
                    // ends immediately.
                    onResult(true);
                }
            }
        }

        // Wait until the blacklist check reports back through onResult()
        while (!blackListFinished)
        {
            try
            {
                // The loop polls every 100 ms. An interruption is printed and the loop continues,
                // so only onResult() can end the wait.
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // blackListPassed holds the value passed to onResult(). A false result stops the run here
        // only when a network is available; without a network, the run goes on to the sync step.
        if (!blackListPassed && SsoPreferences.isNetworkAvailable(context))
        {
            // The blacklist stop sets status 4 and finishes the context without switching the sync
            // trigger back on.
            AutoSyncScreen.setSyncStatus(4);
            if (SyncContext.instance == null)
            {
                SyncContext.instance = new SyncContext();
            }
            SyncContext.instance.finishSync(context);
            return;
        }

        // Status 5 is set before initiating. The catch block sets the same value again, so a
        // thrown exception leaves the status at 5 unless initiateSync changed it first.
        AutoSyncScreen.setSyncStatus(5);

        try
        {
            if (!shouldInitiate)
            {
                return;
            }

            // Observers are paused for the length of the sync. The finally block below restarts
            // them, whether the sync returns, throws or returns early.
            ApplicationStateTemplate.cancelObservers(context);

            profile.setSyncMLURL(AppConfig.getConfigString("BaseURL", null));

            // Login and password fall back to an empty string when the profile has no configured
            // value.
            profile.setLogin(AppConfig.getProfileValue("Login", profile, ""));

            profile.setPassword(AppConfig.getProfileValue("Password", profile, ""));

            // The save makes the stored profile carry the refreshed URL and credentials before the
            // client starts.
            ProfileManager.getInstance(context).saveProfile(profile);

            // The transport's call counter is reset for each pass, before initiateSync.
            OkHttpTransport.syncmlCallCount = 0;
            syncClient.initiateSync(false, false, refreshSync, context, defaultSyncType, syncType);
        }
        catch (Exception e)
        {
            // The event text is "class:message". With a null message, string concatenation gives
            // "class:null".
            AppLogger.writeTrace("Synchronization has failed! - " + e + " " + e.getMessage());
            AutoSyncScreen.setSyncStatus(5);
            e.printStackTrace();
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            String exception = e.getClass().getName();
            String error = e.getMessage();
            if (analyticsTracker.isEnable())
            {
                Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                pars.put("1", new String[] {
                    "Exception", exception + ":" + error
                });
                analyticsTracker.recordAction("mobileapp/app/error", analyticsTracker.actionPrefix + "mobileapp/app/error", pars, 0L);
            }
        }
        finally
        {
            // This block runs after a successful sync, after a caught exception, and after the
            // early return when shouldInitiate is false.
            AppLogger.writeTrace("Synchronization has finished!");
            if (AutoSyncScreen.HashStore.hashBuilder != null)
            {
                AutoSyncScreen.HashStore.hashBuilder.cancel();
            }
            AppLogger.writeTrace("Retrieve settings to get the number of contacts on server.");
            // The result is discarded here; the call is made only for its effect.
            UpdateNotifier.getInstance().getRemoteSettings();
            AppLogger.writeTrace("Start content observer from end of a transaction");
            ApplicationStateTemplate.startObservers(context);
            if (SyncContext.instance == null)
            {
                SyncContext.instance = new SyncContext();
            }
            // On the normal path, finishSync is called here and once more in the final finally
            // block below.
            SyncContext.instance.finishSync(context);
            syncClient.cleanStreams();
            if (refreshSync)
            {
                // For a restore, the profile is reloaded, so the save and recovery that follow act
                // on the stored copy and not on the one used during the sync.
                SyncProfile p = ProfileManager.getInstance(context).getSelectedProfile();
                profile = p;
                int api;
                api = Build.VERSION.SDK_INT;
                try
                {
                    if (api > Build.VERSION_CODES.ECLAIR_MR1)
                    {
                        MediaScannerConnection.scanFile(
                            context, new String[] {
                                Environment.getExternalStorageDirectory().toString()
                            }, null, new MediaScanCompletionListener(this));
                    }
                    else
                    {
                        context.sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", 
                            Uri.parse((new StringBuilder()).append("file://").append(Environment.getExternalStorageDirectory()).toString())));
                    }
                }
                catch (RuntimeException e1) { }
                // Runtime exceptions from the scan are swallowed above so that this recovery step
                // still runs.
                syncClient.recoverOriginalDataStoreItemState(profile);
            }
        }

        try
        {
            ProfileManager.getInstance(context).saveProfile(profile);

            // The status left by the sync selects the outcome event. Status 1 shows a
            // notification, and any status not listed records nothing.
            int status = AutoSyncScreen.getSyncStatus();
            AppLogger.writeTrace((new StringBuilder()).append("statistics: Transaction status: ").append(status).toString());
            switch (status)
            {
                case 0:
                case 13:
                    SharedPreferences.Editor editor = context.getSharedPreferences("O3SISLauncherPrefs", 
                        Context.MODE_PRIVATE).edit();
                    // commit() writes the flag synchronously, before the success event is
                    // recorded.
                    editor.putBoolean("firstSync", false);
                    editor.commit();
                    if (refreshSync)
                    {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        // A successful run reports the size from syncClient. Cancel and fail
                        // report the size from the SyncContext client, which is 0 when it is null.
                        long size = syncClient.size();
                        // Duration is measured in milliseconds from the startTime given to the
                        // constructor.
                        long duration = System.currentTimeMillis() - startTime;
                        if (analyticsTracker.isEnable())
                        {
                            Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                            pars.put("1", new String[] { 
                                "Size", String.valueOf(size)
                            });
                            analyticsTracker.recordAction("mobileapp/restore/end/success",
                                analyticsTracker.actionPrefix + "mobileapp/restore/end/success", pars, duration);
                        }
                    }
                    else
                    {
                        int tp = syncType == -1 ? defaultSyncType : syncType;
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        long size = syncClient.size();
                        long duration = System.currentTimeMillis() - startTime;
                        if (analyticsTracker.isEnable())
                        {
                            Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                            pars.put("1", new String[] { 
                                "Size", "" + size
                            });
                            // Unlike the start mapping, type 2 maps to remindme here, and every
                            // other unmatched type, including 4, maps to sas.
                            String action;
                            switch (tp)
                            {
                                case 1:
                                    action = "mobileapp/sync/end/auto/success";
                                    break;
                                case 2:
                                    action = "mobileapp/sync/end/remindme/success";
                                    break;
                                case 3:
                                    action = "mobileapp/sync/end/user/success";
                                    break;
                                default:
                                    action = "mobileapp/sync/end/sas/success";
                                    break;
                            }
                            analyticsTracker.recordAction(action, analyticsTracker.actionPrefix + action, pars, duration);
                        }
                    }
                    break;

                case 1:
                    // The warning notification, which uses id 98233 and opens MsisdnLoginActivity,
                    // is shown only when the "SettingsSavedRemotely" setting is true.
                    if (AppConfig.getBoolean("SettingsSavedRemotely", false))
                    {
                        String title = AppConfig.getResourceString(R.string.notification_title);
                        String contentText = AppConfig.getResourceString(R.string.conf_auto_sync_warning_message);
                        SsoPreferences.showNotification(
                            android.R.drawable.stat_sys_warning, context, 98233, title, contentText, 
                            app.sync.MsisdnLoginActivity.class);
                    }
                    break;

                case 7:
                case 8:
                    // A cancelled restore always records a cancel event. A cancelled sync records
                    // one only when the shared context holds a positive syncType.
                    if (refreshSync)
                    {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        if (SyncContext.instance == null)
                        {
                            SyncContext.instance = new SyncContext();
                        }
                        SyncContext syncContext = SyncContext.instance;
                        long size = syncContext.client == null ? 0L : syncContext.client.size();
                        long duration = System.currentTimeMillis() - startTime;
                        if (analyticsTracker.isEnable())
                        {
                            Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                            pars.put("1", new String[] {
                                "Size", String.valueOf(size)
                            });
                            analyticsTracker.recordAction("mobileapp/restore/cancel",
                                analyticsTracker.actionPrefix + "mobileapp/restore/cancel", pars, duration);
                        }
                    }
                    else
                    {
                        if (SyncContext.instance == null)
                        {
                            SyncContext.instance = new SyncContext();
                        }
                        int contextSyncType = SyncContext.instance.syncType;
                        if (contextSyncType > 0)
                        {
                            // For example, syncType -1 with a context syncType of 1 gives
                            // "mobileapp/sync/cancel/auto". Type 2 and any unlisted value map to
                            // remindme.
                            int tp = syncType == -1 ? contextSyncType : syncType;
                            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                            if (SyncContext.instance == null)
                            {
                                SyncContext.instance = new SyncContext();
                            }
                            SyncContext syncContext = SyncContext.instance;
                            long size = syncContext.client == null ? 0L : syncContext.client.size();
                            long duration = System.currentTimeMillis() - startTime;
                            if (analyticsTracker.isEnable())
                            {
                                Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                                pars.put("1", new String[] {
                                    "Size", String.valueOf(size)
                                });
                                String action;
                                switch (tp)
                                {
                                    case 1:
                                        action = "mobileapp/sync/cancel/auto";
                                        break;
                                    case 3:
                                        action = "mobileapp/sync/cancel/user";
                                        break;
                                    case 4:
                                        action = "mobileapp/sync/cancel/sas";
                                        break;
                                    default:
                                        action = "mobileapp/sync/cancel/remindme";
                                        break;
                                }
                                analyticsTracker.recordAction(action, analyticsTracker.actionPrefix + action, pars, duration);
                            }
                        }
                    }
                    break;

                case 5:
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    // All seven listed statuses share one failure event, chosen by restore versus
                    // sync and by type, with the same type mapping as the success events.
                    if (refreshSync)
                    {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        if (SyncContext.instance == null)
                        {
                            SyncContext.instance = new SyncContext();
                        }
                        SyncContext syncContext = SyncContext.instance;
                        long size = syncContext.client == null ? 0L : syncContext.client.size();
                        long duration = System.currentTimeMillis() - startTime;
                        if (analyticsTracker.isEnable())
                        {
                            Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                            pars.put("1", new String[] {
                                "Size", String.valueOf(size)
                            });
                            analyticsTracker.recordAction("mobileapp/restore/end/fail",
                                analyticsTracker.actionPrefix + "mobileapp/restore/end/fail", pars, duration);
                        }
                    }
                    else
                    {
                        int tp = syncType == -1 ? defaultSyncType : syncType;
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        if (SyncContext.instance == null)
                        {
                            SyncContext.instance = new SyncContext();
                        }
                        SyncContext syncContext = SyncContext.instance;
                        long size = syncContext.client == null ? 0L : syncContext.client.size();
                        long duration = System.currentTimeMillis() - startTime;
                        if (analyticsTracker.isEnable())
                        {
                            Hashtable<String, String[]> pars = new Hashtable<String, String[]>();
                            pars.put("1", new String[] {
                                "Size", String.valueOf(size)
                            });
                            String action;
                            switch (tp)
                            {
                                case 1:
                                    action = "mobileapp/sync/end/auto/fail";
                                    break;
                                case 2:
                                    action = "mobileapp/sync/end/remindme/fail";
                                    break;
                                case 3:
                                    action = "mobileapp/sync/end/user/fail";
                                    break;
                                default:
                                    action = "mobileapp/sync/end/sas/fail";
                                    break;
                            }
                            analyticsTracker.recordAction(action, analyticsTracker.actionPrefix + action, pars, duration);
                        }
                    }
                    break;
            }

            // The listener receives the raw status only after the outcome event has been recorded.
            // It is not reached if anything above throws.
            if (callback != null)
            {
                callback.onSyncFinished(status);
            }
            if (syncTriggerHandler != null)
            {
                // On the normal path, the trigger is switched back on only after the listener has
                // been notified.
                syncTriggerHandler.enableSyncTrigger(context);
            }
        }
        finally
        {
            if (SyncContext.instance == null)
            {
                SyncContext.instance = new SyncContext();
            }
            // This finally makes sure the context is finished even when the status handling above
            // throws.
            SyncContext.instance.finishSync(context);
        }
    }

    /**
     * The BlacklistManager callback may call this from another thread or synchronously from run().
     * Writing passed before finished means that a poller which sees finished as true also sees the
     * matching result.
     */
    @Override
    public final void onResult(boolean success)
    {
        blackListPassed = success;
        blackListFinished = true;
    }

    /**
     * getDataStoreIds() is used only to lower the reported retry count. onSyncFinished() receives
     * the screen's sync status after the outcome event.
     */
    public static interface SyncProgressListener
    {
        public abstract void onSyncFinished(int returnCode);
        public abstract int[] getDataStoreIds();
    }
}
