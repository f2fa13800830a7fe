/*
 * Drives one sync run on screen: it shows a spinning animation, progress texts and a connection
 * speed icon, and turns the run's result code into an end screen or a login prompt. onCreate
 * attaches to the shared SyncContext. If a sync is already running it only watches it. Otherwise
 * it starts a settings load whose result returns through httpDone, or it goes straight to
 * checkProfile. checkProfile leads to checkPermissionsAndSync, which starts the sync under the
 * notifier's state lock. The static syncStatus, syncThreadRunning and cancelRequested are shared
 * with the nested HashStore and other static helpers, and finishSyncFlow reads syncStatus to end
 * the flow.
 */
package app.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.models.SyncConfiguration;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AutoSyncScreen extends BaseActivity implements SyncTriggerHandler, ProgressListener, HttpCallback {
    /**
     * Request code that showAuthError passes when it opens the login screen; onActivityResult
     * matches it to decide between reloading settings and finishing.
     */
    private static final int REQ_SSO_DISPLAY_LOGIN = 11;
    /**
     * Result code of the current run. It is written by setSyncStatus, httpDone, HashStore and
     * onBackPressed, and showSyncResult reads it. It is static so static helpers and the nested
     * HashStore can set it without holding the screen.
     */
    private static int syncStatus;
    /**
     * Per-type refresh choices read from the "doRefreshOptions" extra; they are only passed on
     * unchanged to the end screen.
     */
    private HashMap<Integer, Boolean> refreshOptions;
    private boolean authFailed;
    /**
     * Guard that lets only the first finishSyncFlow call after onCreate act; onCreate resets it
     * because a static value outlives the previous screen.
     */
    private static boolean syncThreadRunning;
    private boolean manualSync;
    /**
     * Chooses how finishSyncFlow ends. When true it shows the result and finishes at once; when
     * false it posts AutoSyncTask instead. The auth and connection failure paths and
     * enableSyncTrigger set it to false.
     */
    private boolean exitOnBack;
    private Handler mainHandler;
    /**
     * Set to null by releaseTimers; onDestroy checks only statusTimer to decide whether both
     * timers still need cancelling.
     */
    Timer statusTimer;
    Timer animationTimer;
    /**
     * Set by back press or abortSync. While true, updateStatus shows the cancelling text and
     * httpDone ends the flow with status 7 whatever the action.
     */
    boolean abortRequested;
    private TextView syncInfoText;
    private TextView syncDetailText;
    private final String emptyText = "";
    boolean refreshRequested;
    /**
     * Read once when the screen is constructed and reused on every status tick that has nothing
     * more specific to show.
     */
    final String pleaseWaitText = AppConfig.getString(R.string.please_wait);
    private NameValuePair syncResult = null;
    private boolean settingsSavedRemotely;
    private ServerCheckTask loadSettingsTask = null;
    /**
     * Counters fed through the ProgressListener methods below and shown as "current of max" by
     * updateStatus.
     */
    int currentProgress;
    int progressMax;
    /**
     * Both handlers are created while the activity is being constructed on the main thread. The
     * Timer threads post through them, so the runnables touch views on the main thread.
     */
    final Handler statusHandler = new Handler();
    final Handler animHandler = new Handler();
    final StatusUpdateRunnable statusRunnable = new StatusUpdateRunnable(this);
    final AnimationFrameRunnable animRunnable = new AnimationFrameRunnable(this);
    /**
     * Index of the next animation frame, kept in 0 to 11 by advanceAnimationFrame.
     */
    int animFrame;
    ImageView syncAnimImage;
    ProgressBar progressBar;
    /**
     * Static flag that makes only the first back press cancel; later presses just log. onCreate
     * and resetAutoSyncState clear it.
     */
    private static boolean cancelRequested;
    SyncContext syncManager;
    /**
     * True while a settings load or sync counts as in progress. onResume starts a new settings
     * load only when this is false, and onActivityResult reloads only when it is false.
     */
    private boolean synchronizing;
    private ButtonDismissListener updateWatcher = new ButtonDismissListener(this);
    /**
     * Set when a permission request is shown so that onResume, on return, runs the permission
     * check again instead of loading settings.
     */
    private boolean permissionCheckPending = false;
    private SyncProfile profile = null;
    private ImageView connectionIcon;
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Icon of the last computed speed class; -1 means none yet, so an empty detail text leaves the
     * icon alone.
     */
    private int connectionIconRes = -1;
    boolean speedKnown = false;

    public AutoSyncScreen() {
        profile = ProfileManager.getInstance(this).getSelectedProfile();
    }

    /**
     * Sets up the views and the two timers, resets the static run state and decides how the run
     * begins. It either attaches to a running sync, loads settings remotely, or checks the profile
     * when an SSO session exists.
     */
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        // RestoreRunnable is posted before anything else and runs after 5 s even if the screen has
        // finished; runPendingAction guards against that with isFinishing.
        new Handler().postDelayed(new RestoreRunnable(this), 5000);
        
        // Cleared before super.onCreate, so it already holds false while the base class's onCreate
        // runs.
        sessionCheckEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_sync);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        try {
            // Any exception from cancelling the notification is swallowed so setup carries on.
            notificationManager.cancel(7632872);
        } catch (Exception e) {

        }

        AppLogger.writeTrace("onCreate");
        syncThreadRunning = false;
        cancelRequested = false;
        this.authFailed = false;
        this.currentProgress = 0;
        this.progressMax = 0;
        mainHandler = new Handler();

        refreshRequested = false;

        // Refresh mode needs all three: extras present, "doRefresh" true and a non-null options
        // map; otherwise the run is a plain sync.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("doRefresh") && getIntent().getExtras().getSerializable("doRefreshOptions") != null) {
            refreshRequested = true;
            refreshOptions = (HashMap<Integer, Boolean>) getIntent().getExtras().getSerializable("doRefreshOptions");
        }

        manualSync = false;
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("screensync_is_manual")) {
            manualSync = getIntent().getExtras().getBoolean("screensync_is_manual", false);
        }

        // Default end path: finishSyncFlow shows the result and closes the screen unless a later
        // step sets this to false.
        exitOnBack = true;
        animFrame = 0;

        syncAnimImage = (ImageView) findViewById(R.id.SyncAni1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        syncInfoText = (TextView) findViewById(R.id.txtSyncInfo);
        syncDetailText = (TextView) findViewById(R.id.txtSyncInfo2);
        connectionIcon = (ImageView) findViewById(R.id.imgConnectionStatus);
        // Empty texts with connectionIconRes still -1 leave the connection icon in its layout
        // state.
        updateInfo("", "");


        statusTimer = new Timer();
        // Status ticks start after 100 ms and repeat every 100 ms; each tick only posts
        // statusRunnable to the main thread.
        statusTimer.schedule(new StatusPollTask(), 100, 100);

        animationTimer = new Timer();
        // Animation ticks every 50 ms, so the twelve frames make one full turn every 600 ms.
        animationTimer.schedule(new AnimationTask(), 50, 50);

        // One SyncContext is kept across screens, so a new screen can attach to a sync still
        // running from an earlier one.
        if ((SyncContext.instance == null)) {
            SyncContext.instance = new SyncContext();
        }

        syncManager = SyncContext.instance;

        syncManager.attach(this, this, this);

        this.abortRequested = false;
        syncThreadRunning = false;
        cancelRequested = false;
        this.authFailed = false;
        // Marked as synchronizing before any load starts, so the onResume that follows onCreate
        // does not start a second settings load.
        synchronizing = true;

        // A sync already in progress is only displayed. The timers show its progress and it ends
        // through the callbacks, so no settings load or profile check starts here.
        if (syncManager.syncRunning) {
            AppLogger.writeTrace("ATTACHED TO RUNNING BACKGROUND SYNC!!!");
            return;
        }

        settingsSavedRemotely = AppConfig.getBoolean("SettingsSavedRemotely", false);
        // A plain sync whose settings were saved remotely loads settings first; the result arrives
        // in httpDone as action 666 or 668.
        if (!refreshRequested && settingsSavedRemotely) {
            synchronizing = true;
            new HttpRequestTask(this, this).execute();
        } else {
            String sessionID = profile.getSSOSessionID(this);
            AppLogger.writeTrace("----------------sid value-------------" + sessionID);
            // Without a session ID nothing starts here; runPendingAction then opens the login
            // screen after 5 s.
            if (sessionID != null) {
                checkProfile();
            }
        }
    }

    protected void onDestroy() {
        AppLogger.writeTrace("ScreenSync::ondestroy");
        super.onDestroy();
        // Stops the timers, unless AutoSyncTask already did, so their threads end and post no
        // more ticks for a screen that is gone.
        if (statusTimer != null) {
            statusTimer.cancel();
            animationTimer.cancel();
            onTimersStopped(this);
        }
        // Cancels a server check still pending from httpDone's re-authentication case.
        if (loadSettingsTask != null && !loadSettingsTask.isCancelled()) {
            loadSettingsTask.cancel(true);
        }
    }

    protected void onPause() {
        AppLogger.writeTrace("ScreenSync::onpause");
        super.onPause();
    }

    protected void onRestart() {
        AppLogger.writeTrace("ScreenSync::onrestart");
        super.onRestart();
    }

    protected void onResume() {
        AppLogger.writeTrace("ScreenSync::onresume: synchronizing:" + synchronizing);
        super.onResume();
        // Returning from a permission request: the check runs again, so granted permissions now
        // let the sync start, or the next data type is asked for.
        if (permissionCheckPending) {
            AppLogger.writeTrace("ScreenSync::onresume:Permission check required");
            checkPermissionsAndSync();
        } else if (!synchronizing) {
            AppLogger.writeTrace("ScreenSync::onresume:Application is not synchronizing. Loading settings");
            synchronizing = true;
            synchronizing = true;
            new HttpRequestTask(this, this).execute();
        }
    }

    protected void onStart() {
        AppLogger.writeTrace("ScreenSync::onstart");
        super.onStart();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SSO_DISPLAY_LOGIN) {
            // OK from login restarts the settings load only if nothing is marked running. Any
            // other outcome, including OK while a load is still marked running, closes the screen.
            if (resultCode == Activity.RESULT_OK && !synchronizing) {
                synchronizing = true;
                new HttpRequestTask(this, this).execute();
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void abortDueToUpdate(String message) {
    }

    /**
     * A null argument leaves that text unchanged. An empty detail shows the last chosen connection
     * icon again, and a non-empty detail recomputes the speed class.
     */
    private void updateInfo(String title, String detail) {
        if (title != null) {
            syncInfoText.setText(title);
        }
        if (detail != null) {
            syncDetailText.setText(detail);
            if (detail.length() <= 0) {
                if (connectionIconRes != -1) {
                    connectionIcon.setVisibility(View.VISIBLE);
                    connectionIcon.setImageResource(connectionIconRes);
                }
            } else {
                SyncContext context = syncManager;
                // networkDuration is divided by 1000 with long division before it becomes a float,
                // so any value below 1000 gives 0 and hides the icon.
                float roundTripDuration = (context.client == null ? 0L : context.client.networkDuration()) / 1000L;
                if (roundTripDuration > 0 && speedKnown) {
                    connectionIcon.setVisibility(View.VISIBLE);
                    SyncContext sizeContext = syncManager;
                    // Example: size 60000 over a duration of 4000 gives 4, so the speed is 15000.
                    // That is above 5000 and at most 25000, so ic_connection2 is chosen.
                    float speed = (sizeContext.client == null ? 0L : sizeContext.client.size()) / roundTripDuration;
                    // Both thresholds come from configuration on every call, with 5000 and 25000
                    // as defaults; Integer.valueOf throws if a configured value is not numeric.
                    int thresholdSlow = Integer.valueOf(AppConfig.getConfigString("SlowConnectionNetworkThreshold", "5000"));
                    int thresholdMedium = Integer.valueOf(AppConfig.getConfigString("NormalConnectionNetworkThreshold", "25000"));
                    if (speed <= thresholdSlow) {
                        connectionIconRes = R.drawable.ic_connection1;
                    } else if (speed <= thresholdMedium) {
                        connectionIconRes = R.drawable.ic_connection2;
                    } else {
                        connectionIconRes = R.drawable.ic_connection3;
                    }
                    connectionIcon.setImageResource(connectionIconRes);
                } else {
                    connectionIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Status 7 maps to the cancelled label in showSyncResult.
     */
    public void abortSync() {
        abortRequested = true;
        synchronizing = false;
        AutoSyncScreen.setSyncStatus(7);
    }

    /**
     * Clears synchronizing so onResume reloads settings if the screen comes back, and removes the
     * sync notification before the base dialog appears.
     */
    @Override
    public final void showMandatoryUpdateDialog() {
        synchronizing = false;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.cancel(6723782);
        super.showMandatoryUpdateDialog();
    }

    /**
     * Code 10 opens the login screen with the specific auth error dialog action; any other code,
     * including -1, opens it with the generic one. The result comes back to onActivityResult under
     * REQ_SSO_DISPLAY_LOGIN.
     */
    public final void showAuthError(int code) {
        synchronizing = false;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.cancel(6723782);

        // Clear the stored credentials so the login screen asks for them again
        ProfileManager pm = ProfileManager.getInstance(this);
        profile = pm.getSelectedProfile();
        profile.setLogin("");
        profile.setPassword("");
        pm.setSelectedProfile(profile);

        Intent intent = new Intent(this, MsisdnLoginActivity.class);
        intent.setAction(code == 10?
                "com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_AUTH_ERROR_DIALOG" : "com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_GENERIC_AUTH_ERROR_DIALOG");
        startActivityForResult(intent, REQ_SSO_DISPLAY_LOGIN);
    }

    public void disableSyncTrigger() {
        this.abortRequested = false;
    }

    /**
     * With exitOnBack false, finishSyncFlow posts AutoSyncTask instead of showing the result
     * directly.
     */
    public void enableSyncTrigger(Context context) {
        exitOnBack = false;
        finishSyncFlow();
    }

    public boolean isSyncAborted() {
        return abortRequested;
    }

    /**
     * Also clears synchronizing, so an abort lets onResume start a new load later.
     */
    public void setAbortSync(boolean requestAbort) {
        abortRequested = requestAbort;
        synchronizing = false;
    }

    public void startSync() {
        abortRequested = false;
    }

    public int getCurrentProgressValue() {
        return currentProgress;
    }

    public int getProgressMaximum() {
        return progressMax;
    }

    /**
     * These counters drive the "current of max" text in updateStatus; a current value above the
     * maximum blanks both texts.
     */
    public void incCurrentProgressValue(int value) {
        currentProgress += value;
    }

    public void setCurrentProgressValue(int value) {
        currentProgress = value;
    }

    public void setProgressMaximum(int max) {
        progressMax = max;
    }

    final class StatusPollTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only hands the work to the main-thread handler.
         */
        public final void run() {
            statusHandler.post(statusRunnable);
        }
    }

    final class AnimationTask extends TimerTask {
        public final void run() {
            animHandler.post(animRunnable);
        }
    }

    /**
     * Single exit point for a run. It resets the profile's current data type, lets only the first
     * call through, then either shows the result and finishes or posts AutoSyncTask, depending on
     * exitOnBack.
     */
    public final void finishSyncFlow() {
        SyncProfile selectedProfile = ProfileManager.getInstance(this).getSelectedProfile();
        selectedProfile.resetCurrentDataType();
        // A second call, for example an abort racing a failure callback, returns here, so the end
        // screen opens at most once per onCreate.
        if (syncThreadRunning) {
            return;
        }
        syncThreadRunning = true;
        if (exitOnBack) {
            showSyncResult();
            exitOnBack = false;
            finish();
        } else if (!exitOnBack) {
            mainHandler.post(new AutoSyncTask(this));
        }
    }

    /**
     * Maps syncStatus to a result label. Codes 1 and 9 go to the login screen instead of the end
     * screen. Code 1000 ends through the base showMandatoryUpdateDialog with no end screen.
     */
    final void showSyncResult() {
        // Any exception inside, including one from a status with no label, is swallowed, and the
        // screen stays as it is.
        try {
            updateInfo("", "");
            syncResult = null;
            boolean showErrorPopup = false;
            AppLogger.writeTrace("CURRENT SYNC STATUS:" + syncStatus);
            switch (syncStatus) {
                case 0:
                    // The same success code reads as a restore result in refresh mode and as a
                    // sync result otherwise.
                    if (refreshRequested) {
                        syncResult = AppConfig.getLabelForResource(R.string.restore_result_success);
                    } else {
                        syncResult = AppConfig.getLabelForResource(R.string.sync_result_success);
                    }
                    break;
                case 1:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_invalid_credentials);
                    showErrorPopup = true;
                    break;
                case 2:
                // Status 5 comes from a failed action 669 in httpDone; these four codes share the
                // general error label.
                case 3:
                case 5:
                case 6:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_general_error);
                    break;
                case 4:
                    // Status 4 is set when the settings load or authentication returns -1 or -2.
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_connection_error);
                    break;
                case 7:
                case 8:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_cancelled);
                    break;
                case 9:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_empty_credentials);
                    showErrorPopup = true;
                    break;
                case 11:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_no_db_selected);
                    break;
                case 13:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_partially_success);
                    break;
                case 14:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_billing_error);
                    break;
                case 15:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_sync_already_running);
                    break;
                case 16:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_no_storage);
                    break;
                case 17:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_blocked);
                    break;
                case 18:
                    syncResult = AppConfig.getLabelForResource(R.string.sync_result_server_error);
                    break;
                case 1000:
                    AppLogger.writeTrace("ScreenSync: Mandatory update required. Aborting sync");
                    synchronizing = false;
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.cancel(6723782);                    
                    super.showMandatoryUpdateDialog();
                    return;
                case 1100:
                    AppLogger.writeTrace("ScreenSync:One or more required permission denied.");
                    syncResult = AppConfig.getLabelForResource(R.string.operation_aborted_permission_denied);
                default:
                    break;
            }

            // Codes 1 and 9 reopen login with the generic error dialog and do not open the end
            // screen.
            if (showErrorPopup) {
                showAuthError(-1);
            } else {
            	String text = syncResult.name;
            	AppLogger.writeTrace("CURRENT SYNC STATUS:" + syncStatus);
                openEndScreen(text, syncStatus);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Passes the label, the status, the refresh flag and options to the end screen and picks its
     * image. Example: status 13 gives sync_partial, 0 gives sync_ok, and any other code, such as
     * cancelled 7, gives sync_nok.
     */
    private void openEndScreen(String text, int status) {
        Intent i = new Intent(this, SyncResultActivity.class);
        i.putExtra(SyncResultActivity.EXTRA_TEXT_TO_DISPLAY, text);
        i.putExtra(SyncResultActivity.EXTRA_SYNC_STATUS, status);
        i.putExtra("screenendofsync_refresh", refreshRequested);
        i.putExtra("screenendofsync_refresh_options", refreshOptions);
        // The manual flag is only added when true, so the end screen's own default applies
        // otherwise.
        if (manualSync) {
            i.putExtra("screenendofsync_is_manual", manualSync);
        }

        int imageId = R.drawable.sync_ok;
        if (status == 13) {
        	imageId = R.drawable.sync_partial;
        } else if (status != 0) {
        	imageId = R.drawable.sync_nok;
        }
        i.putExtra("syncResultImageId", imageId);
        updateInfo("", "");

        startActivity(i);
        super.finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        // Item 1 acts like the back key; exitOnBack is set first so the cancelled run ends by
        // showing its result.
        if (itemId == 1) {
            exitOnBack = true;
            onBackPressed();
            return true;
        } else {
        	return false;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Handles the settings load result. An abort wins over every action code. Action 666 carries a
     * numeric code in responseString, 668 carries the subscription state or pricing text, and 669
     * reports through statusCode.
     */
    @Override
    public void httpDone(int actionCode, String responseString, int statusCode) {
        if (isSyncAborted()) {
            AppLogger.writeTrace("SETTING SYNC STATUS TO:7");
            syncStatus = 7;
            finishSyncFlow();
        } else {

            // 668: subscription status retrieved
            if (actionCode == 668) {
                // An existing subscription starts the sync at once without asking about pricing.
                if ("subscription".equals(responseString)) {
                    UpdateNotifier notifier = UpdateNotifier.getInstance();
                    SyncContext context = syncManager;
                    SyncConfiguration configuration = new SyncConfiguration(
                            refreshRequested, true,
                            3,
                            -1, 0, -1, null);
                    // Sync starts are serialized on the notifier's state, the same lock every
                    // start point in this class uses.
                    synchronized (notifier.state) {
                        notifier.state.applySyncConfiguration(context, configuration);
                    }
                    return;
                }

                String btnOkTitle, btnCancelTitle, html;
                // Non-empty server text is shown as the pricing HTML with OK and Cancel. Otherwise
                // a local warning is asked with Yes and No.
                if (responseString != null && responseString.trim().length() > 0) {
                    html = responseString;
                    btnOkTitle = AppConfig.getString(R.string.btn_ok);
                    btnCancelTitle = AppConfig.getString(R.string.btn_cancel);
                } else {
                    html = AppConfig.getString(R.string.conf_pricing_info_unavailable_warning);
                    btnOkTitle = AppConfig.getString(R.string.btn_yes);
                    btnCancelTitle = AppConfig.getString(R.string.btn_no);
                }

                AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(html))
                        .setPositiveButton(btnOkTitle
                                , new SyncNowListener(this)
                        ).setNegativeButton(btnCancelTitle, new PricingDeclinedListener(this)
                ).setOnCancelListener(new CancelListener(this)).create();
                // Outside touches cannot dismiss the dialog, so the run continues only through a
                // button or the back key.
                alert.setCanceledOnTouchOutside(false);

                try {
                    // A RuntimeException from show is logged instead of ending the callback.
                    alert.show();
                } catch (RuntimeException re) {
                    AppLogger.writeTrace("Alert" + re.toString());
                }

            } else if (actionCode == 666) {
            	
                AppLogger.writeTrace("action == AsyncCallBack.ACTION_LOAD_SETTINGS ");
                
                // The code is parsed from responseString, so a null or non-numeric response throws
                // here.
                Integer code = Integer.valueOf(Integer.parseInt(responseString));
                switch (code.intValue()) {
                    case -3:
                    case 1:
                    case 3:
                    case 10:
                        // Authenticate again before syncing
                        synchronizing = false;
                        loadSettingsTask = new ServerCheckTask(false, new HashStore(this));
                        loadSettingsTask.execute();
                        break;
                    case -2:
                    case -1:
                        authFailed = true;
                        exitOnBack = false;
                        AppLogger.writeTrace("SETTING SYNC STATUS TO:4");
                        syncStatus = 4;
                        finishSyncFlow();
                        break;
                    case 1000:
                    	AppLogger.writeTrace("SETTING SYNC STATUS TO:1000");
                    	syncStatus = 1000;
                        finishSyncFlow();
                        break;
                	default:
                		// Other codes, such as 0, go on to the profile check, but only when an SSO
                		// session exists; otherwise runPendingAction handles it.
                		String sessionID = profile.getSSOSessionID(this);
                        AppLogger.writeTrace("----------------sid value-------------" + sessionID);
                        if (sessionID != null) {
                            checkProfile();
                        }
                }
            } else if (actionCode == 669) {
                // Status code 0 continues to the profile check; any other code ends the run with
                // general error 5.
                if (statusCode == 0) {
                    checkProfile();
                } else {
                    authFailed = true;
                    exitOnBack = false;
            		AppLogger.writeTrace("SETTING SYNC STATUS TO:5");
            		syncStatus = 5;
                    finishSyncFlow();
                }
            }
        }
    }

    /**
     * Makes sure a profile is selected, creating and selecting an empty one named "Default" if
     * none is. A profile without PIM enabled ends with status 11; the result is shown directly,
     * not through finishSyncFlow.
     */
    private void checkProfile() {
        ProfileManager manager = ProfileManager.getInstance(this);
        SyncProfile selectedProfile = manager.getSelectedProfile();
        if (selectedProfile == null) {
            selectedProfile = manager.createEmptySyncProfile("Default");
            manager.setSelectedProfile(selectedProfile);
        }
        profile = selectedProfile;
        if (!selectedProfile.isPIMEnabled()) {
            AppLogger.writeTrace("SETTING SYNC STATUS TO:11");
            syncStatus = 11;
            showSyncResult();
        } else {
            checkPermissionsAndSync();
        }
    }

    /**
     * Asks for at most one permission group per call, contacts before calendar, and sets
     * permissionCheckPending so onResume calls this again. Once both groups are granted, it starts
     * the sync, first checking Wi-Fi and roaming.
     */
    private void checkPermissionsAndSync() {
        boolean shouldCheckContacts = false;
        boolean shouldCheckCalendar = false;
        // Each flag is assigned, not combined, so the last active item of that data type decides
        // it.
        Enumeration enumeration = profile.getDataStoreItemList().elements();
        while (enumeration.hasMoreElements()) {
            DataStoreItem item = (DataStoreItem) enumeration.nextElement();
            // 1: contacts, 2: calendar
            if (item.getDataType() == 1 && item.isActive()) {
                shouldCheckContacts = !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS});
            } else if (item.getDataType() == 2 && item.isActive()) {
                shouldCheckCalendar = !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR});
            }
        }
        if (shouldCheckContacts) {
            permissionCheckPending = true;
            int state = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CONTACTS);
            int requestId = 50;
            String message = getString(R.string.contact_permission_request_rationale);
            String[] perms = new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
            // Request id 50 marks the contacts request, and 60 the calendar request below.
            requestPermissionsWithRationale(perms, message, requestId, state, new SyncStopListener(this));
        } else if (shouldCheckCalendar) {
            permissionCheckPending = true;
            permissionCheckPending = true;
            String message = getString(R.string.calendar_permission_request_rationale);
            int state = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CALENDAR);
            int requestId = 60;
            String[] perms = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
            requestPermissionsWithRationale(perms, message, requestId, state, new PermissionRequestHandler(this));
        } else {
            permissionCheckPending = false;
            AppLogger.writeTrace("All permissions granted. Performing sync");
            final SyncProfile finalSyncProfile = profile;
            permissionCheckPending = false;
            // On Wi-Fi the sync starts at once and the roaming checks are skipped.
            if (SsoPreferences.isWifiConnected(this)) {
                UpdateNotifier notifier = UpdateNotifier.getInstance();
                SyncContext context = syncManager;
                SyncConfiguration configuration = new SyncConfiguration(refreshRequested, true, 3, -1, 0, -1, null);
                synchronized (notifier.state) {
                    notifier.state.applySyncConfiguration(context, configuration);
                }
                return;
            }
            boolean syncOnRoaming = AppConfig.getBoolean("SyncOnRoaming", true);
            boolean syncOnRoamingProfile = AppConfig.getProfileBoolean("SyncOnRoaming", finalSyncProfile, true);
            AlertDialog alert;
            // Roaming with app-level SyncOnRoaming true refuses when the profile value is false
            // and asks when it is true. Not roaming, or app-level false, starts directly.
            if (SsoPreferences.isRoaming(this) && syncOnRoaming && !syncOnRoamingProfile) {
                alert = new AlertDialog.Builder(this).setMessage(AppConfig.getString(R.string.alert_sync_on_roaming_denied)).setNeutralButton(android.R.string.ok, new RoamingDeniedListener(this)).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } else if (SsoPreferences.isRoaming(this) && syncOnRoaming && syncOnRoamingProfile) {
                alert = new AlertDialog.Builder(this).setMessage(AppConfig.getString(R.string.conf_roaming_question)).setPositiveButton(AppConfig.getString(R.string.btn_yes), new RoamingSyncConfirmListener(this)).setNegativeButton(AppConfig.getString(R.string.btn_no), new FinishAndRestartListener(this)).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } else {
                UpdateNotifier notifier = UpdateNotifier.getInstance();
                SyncContext context = syncManager;
                SyncConfiguration configuration = new SyncConfiguration(refreshRequested, true, 3, -1, 0, -1, null);
                synchronized (notifier.state) {
                    notifier.state.applySyncConfiguration(context, configuration);
                }
            }
        }
    }

    /**
     * Keeps one shared contact hash calculator and handles the re-authentication result for the
     * screen given to the private constructor.
     */
    public static final class HashStore implements HttpCallback {

        public static ContactHashCalculator hashBuilder;
        private AutoSyncScreen screen;

        private HashStore(AutoSyncScreen screen) {
            this.screen = screen;
        }

        public HashStore() {
        }

        /**
         * Cancels any previous calculator before starting a new one, so a back press can stop the
         * current one through hashBuilder; the table is returned from computeHashes.
         */
        public static Hashtable<Integer, Integer> buildHashTable(Context context) {
            AppLogger.writeTrace("RESTARTING HASHLIST GENERATION!");
            if (HashStore.hashBuilder != null) {
                HashStore.hashBuilder.cancel();
            }
            final ContactHashCalculator calculator = new ContactHashCalculator(context);
            hashBuilder = calculator;
            return calculator.computeHashes();
        }

        /**
         * Clears synchronizing first, so a return to the screen can reload settings. A null
         * response does nothing more, and code 0 only leaves the flags cleared.
         */
        @Override
        public final void httpDone(int actionCode, String responseString, int statusCode) {
            AppLogger.writeTrace("SyncSettingsRetrieveHandler: Authentication finished with response code: " + responseString);
            screen.synchronizing = false;
            if (responseString != null) {
                int code = Integer.parseInt(responseString);
                switch (code) {
                    case -2:
                    case -1:
                        screen.authFailed = true;
                        screen.exitOnBack = false;
                        AutoSyncScreen.setSyncStatus(4);
                        screen.finishSyncFlow();
                        break;
                    case 0:
                        break;
                    case 1:
                    // Code 10 selects the specific auth error dialog in showAuthError, and 1 the
                    // generic one.
                    case 10:
                        screen.showAuthError(code);
                        break;
                    case 1000:
                        // Clears the auth-required-for-create flag before ending through
                        // showMandatoryUpdateDialog.
                        SsoPreferences.setAuthRequiredForCreate(screen, false);
                        screen.showMandatoryUpdateDialog();
                        break;
                    default:
                        Toast toast = Toast.makeText(screen, AppConfig.getString(R.string.auth_failed_generic), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        screen.authFailed = true;
                        screen.exitOnBack = false;
                        // Records invalid credentials; with exitOnBack false, finishSyncFlow posts
                        // AutoSyncTask rather than showing the result itself.
                        AutoSyncScreen.setSyncStatus(1);
                        screen.finishSyncFlow();
                        break;
                }
            }
        }
    }

    public static void setSyncStatus(int syncstatus) {
    	AppLogger.writeTrace("SETTING SYNC STATUS TO:"+syncstatus);
    	syncStatus = syncstatus;
    }

    public static int getSyncStatus() {
    	AppLogger.writeTrace("CURRENT SYNC STATUS:"+syncStatus);
    	return syncStatus;
    }

    /**
     * Run once by RestoreRunnable, 5 s after onCreate. Without an SSO session ID nothing was
     * started, so the login screen is opened instead of leaving the screen spinning.
     */
    static void runPendingAction(AutoSyncScreen screen) {
        // All four must hold: a run is still expected, the screen is alive, no sync is running and
        // there is no session ID.
        if (screen.synchronizing && !screen.isFinishing() && !screen.syncManager.syncRunning
                && screen.profile.getSSOSessionID(screen) == null) {
            screen.showAuthError(-1);
        }
    }

    static void releaseTimers(AutoSyncScreen screen) {
        // After this, onDestroy's null check skips cancelling the timers.
        screen.statusTimer = null;
        screen.animationTimer = null;
    }

    // Drops the ticks the timers already posted
    static void onTimersStopped(AutoSyncScreen screen) {
        screen.statusHandler.removeCallbacks(screen.statusRunnable);
        screen.animHandler.removeCallbacks(screen.animRunnable);
    }

    static void resetAutoSyncState() {
        // Lets the next back press cancel again.
        cancelRequested = false;
    }

    /**
     * The pricing dialog was cancelled: ends as cancelled.
     */
    static void cancelSync(AutoSyncScreen screen) {
        setSyncStatus(7);
        screen.finishSyncFlow();
    }

    public void abortDueToDeactivation() {
        // Sends the user to login with the generic auth error dialog.
        showAuthError(-1);
    }

    /**
     * Does not call the base method, so the back key cancels the run instead of closing the
     * screen. The first press records status 7, stops hash calculation and sets the abort flags;
     * later presses only log.
     */
    public void onBackPressed() {
        AppLogger.writeTrace("Back key pressed on ScreenSync");
        if (cancelRequested) {
            AppLogger.writeTrace("Sync already cancelled...returning...");
        } else {
            cancelRequested = true;
            AppLogger.writeTrace("Cancelling Sync...");
            AppLogger.writeTrace("SETTING SYNC STATUS TO:7");
            syncStatus = 7;
            if (HashStore.hashBuilder != null) {
                HashStore.hashBuilder.cancel();
            }
            setAbortSync(true);
        }
    }

    // Shows the next of the twelve rotation frames
    void advanceAnimationFrame() {
        switch (animFrame) {
            case 0:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande1);
                break;
            case 1:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande2);
                break;
            case 2:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande3);
                break;
            case 3:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande4);
                break;
            case 4:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande5);
                break;
            case 5:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande6);
                break;
            case 6:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande7);
                break;
            case 7:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande8);
                break;
            case 8:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande9);
                break;
            case 9:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande10);
                break;
            case 10:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande11);
                break;
            case 11:
                syncAnimImage.setImageResource(R.drawable.sincro_giro_grande12);
                break;
            default:
                break;
        }
        // Wrapping at 12 keeps the index in 0 to 11; at 50 ms per tick, frame 0 returns every 600
        // ms.
        animFrame++;
        if (animFrame == 12) {
            animFrame = 0;
        }
    }

    // Refreshes the progress bar and status texts
    void updateStatus() {
        // Cancelling takes priority over every other status text.
        if (abortRequested) {
            updateInfo(AppConfig.getString(R.string.sync_cancelling_sync), "");
            return;
        }
        // While hashes are being computed, the bar shows their progress and the detail text stays
        // unchanged.
        if (HashCalculator.getTotal() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(HashCalculator.getTotal());
            progressBar.setProgress(HashCalculator.getProgress());
            updateInfo(AppConfig.getString(R.string.sync_preparing), null);
            return;
        }
        // Outside hash preparation the bar is hidden, the title is cleared and the detail is kept
        // until a case below replaces it.
        updateInfo("", null);
        progressBar.setVisibility(View.GONE);
        try {
            int currentAction = ProfileManager.getInstance(this).getSelectedProfile().getCurrentAction();
            String actionText;
            switch (currentAction) {
                case 2:
                    actionText = AppConfig.getString(R.string.sync_to_server);
                    break;
                case 3:
                    actionText = AppConfig.getString(R.string.sync_to_client);
                    break;
                default:
                    actionText = "";
                    break;
            }
            int currentDataType = ProfileManager.getInstance(this).getSelectedProfile().getCurrentDataType();
            String dataTypeText;
            switch (currentDataType) {
                case 1:
                    dataTypeText = AppConfig.getString(R.string.contacts);
                    break;
                case 2:
                    dataTypeText = AppConfig.getString(R.string.appointments);
                    break;
                case 4:
                    dataTypeText = AppConfig.getString(R.string.tasks);
                    break;
                case 16:
                    dataTypeText = AppConfig.getString(R.string.email);
                    break;
                default:
                    dataTypeText = null;
                    break;
            }
            // Data type 4 blanks both texts even though it has a label.
            if (currentDataType == 4) {
                updateInfo("", "");
                return;
            }
            if (currentProgress > progressMax) {
                updateInfo("", "");
                return;
            }
            // Shows please wait when there is no data type label, when the action is neither 2 nor
            // 3, or when both counters are 0. Example: 0 of 0 at the start of a run shows please
            // wait.
            if (dataTypeText == null || currentAction != 2 && currentAction != 3 || currentProgress == 0 && progressMax == 0) {
                updateInfo(pleaseWaitText, "");
                return;
            }
            StringBuffer title = new StringBuffer();
            title.append(dataTypeText).append(" ").append(actionText);
            String titleText = title.toString();
            StringBuffer detail = new StringBuffer();
            // Example: contacts, action 2, progress 40 of 120 gives a title of the contacts label
            // plus the to-server label and a detail of "40", the "of" label, then "120". A
            // non-empty detail also refreshes the speed icon.
            detail.append(currentProgress).append(" ").append(AppConfig.getString(R.string.of)).append(" ").append(progressMax);
            updateInfo(titleText, detail.toString());
        } catch (IllegalStateException e) {
            // status texts stay as they are
        }
    }

    /**
     * Starts the sync with the same configuration and under the same notifier state lock as
     * httpDone and checkPermissionsAndSync: the refresh flag, then true, 3, -1, 0, -1 and null.
     */
    void performSync() {
        UpdateNotifier notifier = UpdateNotifier.getInstance();
        SyncContext context = syncManager;
        SyncConfiguration configuration = new SyncConfiguration(refreshRequested, true, 3, -1, 0, -1, null);
        synchronized (notifier.state) {
            notifier.state.applySyncConfiguration(context, configuration);
        }
    }

}
