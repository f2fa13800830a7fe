/*
 * Entry screen that routes the user before it shows its two buttons. onCreate sends the user to
 * the terms, welcome wizard or running-sync screen and finishes when one of those applies;
 * otherwise it schedules a daily settings job, starts change observers, runs a one-time statistics
 * and login check, and may offer an optional update dialog. The updateDialog field is shared by
 * onCreate, onOptionalUpdateCheck, checkOptionalUpdate and onDestroy, and each of these dismisses
 * and clears a showing dialog before replacing or dropping it. The static helpers are what the
 * button and dialog listeners call to start a manual sync or open the restore screen, and each is
 * guarded by a network check.
 */
package com.cylevan.o3sis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.o3sis.services.SettingsRetrieveJobService;

import app.sync.AnalyticsTracker;
import app.sync.AppConfig;
import app.sync.AppLogger;
import app.sync.ApplicationStateTemplate;
import app.sync.AutoSyncScreen;
import app.sync.BaseActivity;
import app.sync.EncodingChecker;
import app.sync.MainCancelListener;
import app.sync.MsisdnLoginActivity;
import app.sync.PermissionChecker;
import app.sync.PhoneStatePermissionListener;
import app.sync.ProfileManager;
import app.sync.RestoreActivity;
import app.sync.ScreenDismissListener;
import app.sync.LowBatteryDeclinedListener;
import app.sync.ScreenMainCallback;
import app.sync.ScreenMainClickListener;
import app.sync.SharedInstance;
import app.sync.SsoPreferences;
import app.sync.SyncContext;
import app.sync.ManualSyncClickListener;
import app.sync.TermsAndConditionsActivity;
import app.sync.UpdateNotifier;
import app.sync.UpdateStore;
import app.sync.UrlOpenClickListener;
import app.sync.WelcomeWizardActivity;

/**
 * Main activity screen.
 * Contains buttons to launch synchronization or restore.
 */
public class ScreenMain extends BaseActivity {

    /**
     * Both buttons are looked up again by initButtons after each setContentView call, so these
     * references point at the current view tree.
     */
    private Button syncNowButton;
    private Button restoreButton;
    /**
     * Holds the optional update dialog while it exists; it is null when none has been built or
     * after it was dismissed here.
     */
    private AlertDialog updateDialog = null;

    /**
     * Forgets the optional update dialog of the given screen.
     */
    public static AlertDialog clearUpdateDialog(ScreenMain screenMain) {
        // Only the reference is cleared; a dialog that is still showing is not dismissed by this
        // call.
        screenMain.updateDialog = null;
        return null;
    }

    @Override
    protected final void onOptionalUpdateCheck() {
        // Dismisses a dialog that is still showing, so that none is stacked. The check that follows
        // then decides again whether to show a new one.
        if (updateDialog != null && updateDialog.isShowing()) {
            AppLogger.writeTrace("Dismissing optional update dialog");
            updateDialog.dismiss();
            updateDialog = null;
        }
        super.onOptionalUpdateCheck();
        AppLogger.writeTrace("Performing optional update check");
        checkOptionalUpdate();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLogger.writeTrace("SWITCHING TO MAIN SCREEN");
        // Both steps run before any redirect below, so the reminder schedule and the notification
        // channel are set up even when this activity finishes straight away.
        ApplicationStateTemplate.scheduleRemindMeSync(this);
        SsoPreferences.createNotificationChannel(this);
        // A start from the home-screen launcher resets the shared value; other starts keep
        // whatever value was stored.
        if (this.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (SharedInstance.instance == null) {
                SharedInstance.instance = new SharedInstance();
            }
            SharedInstance.instance.value = "";
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        try {
            // Cancels the notification with this id; any exception is swallowed, so a failure here
            // does not stop the screen from being built.
            notificationManager.cancel(98233);
        } catch (Exception ex) {

        }

        // The layout must be set before initButtons, whose findViewById lookups need it, and
        // restoreButton must exist before it is disabled below.
        setContentView(R.layout.screen_main);
        initButtons();

        // Restore stays enabled unless the config key is present and false.
        if (!AppConfig.getBoolean("AllowRestore", true)) {
            restoreButton.setEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobSchedulerT = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 3000 is used both to look up and to schedule the job, so a pending job is
            // left as it is and repeated creation does not reschedule it. The period is
            // 24*60*60*1000 = 86,400,000 ms, one day; the job is persisted across reboots and runs
            // on any network.
            boolean jobTriggerExist = jobSchedulerT.getPendingJob(3000) != null;
            if (!jobTriggerExist)        // start schedule check settings
            {
                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(new JobInfo.Builder(3000, new ComponentName(this, SettingsRetrieveJobService.class))
                        .setPeriodic(24 * 60 * 60 * 1000)
                        .setPersisted(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
            }
        }

        // A missing key counts as false, so until the flag is stored the terms screen is shown and
        // this activity finishes before any further setup.
        final boolean hassub = this.getSharedPreferences("O3SISLauncherPrefs", MODE_PRIVATE).getBoolean("hassub", false);
        if (!hassub) {
            Intent intentTNC = new Intent(this, TermsAndConditionsActivity.class);
            this.startActivity(intentTNC);
            this.finish();
            return;

        }

        // A null result means no version change and no wizard; a non-null result is passed on as
        // the isUpgrade extra, whether it is true or false.
        final Boolean isUpgrade = SsoPreferences.hasVersionChanged(this);
        if (isUpgrade != null) {
            Intent intentWelcome = new Intent(this, WelcomeWizardActivity.class);
            intentWelcome.putExtra("ScreenWelcomeWizard.isUpgrade", isUpgrade.booleanValue());
            this.startActivity(intentWelcome);
            this.finish();
            return;
        }
        // SyncContext.instance is created lazily here and in onRestart, so the syncRunning read
        // below never meets a null instance.
        if (SyncContext.instance == null) {
            SyncContext.instance = new SyncContext();
        }
        // Sends the user to the sync screen while a sync is running and has not been aborted. The
        // return stops the rest of setup, as above.
        if (SyncContext.instance.syncRunning) {

            if (SyncMLClient.getInstance().getSyncTriggerHandler() != null) {
                if (!SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
                    Intent iAutoSync = new Intent(this, AutoSyncScreen.class);
                    this.startActivity(iAutoSync);
                    this.finish();
                    return;
                }
            }
        }


        // This runs only after every redirect has been passed, so no dialog is built for an
        // activity that is already finishing.
        checkOptionalUpdate();
        if (SyncContext.instance == null) {
            SyncContext.instance = new SyncContext();
        }
        // Observers are started only while no sync is running.
        if (!SyncContext.instance.syncRunning) {
            ApplicationStateTemplate.startObservers(this);
            AppLogger.writeTrace("Start change data listener from Main Screen");
            AppLogger.writeTrace("Start content observer from Main Screen");
        }
        // The flag is set at the end of this block, so the statistics, permission and login check
        // runs in the first onCreate that gets this far and is skipped by later calls while the
        // flag stays true.
        if (!EncodingChecker.upgradeChecked) {
            UpdateNotifier.getInstance();
            boolean permit = UpdateNotifier.initStatistics(this);
            // A false result from initStatistics leads to a READ_PHONE_STATE request with
            // rationale, answered through ScreenMainCallback. A true result records the app-open
            // action when tracking is enabled.
            if (!permit)
                requestPermissionWithRationale(Manifest.permission.READ_PHONE_STATE, PermissionChecker.getRationaleState(this, Manifest.permission.READ_PHONE_STATE), new ScreenMainCallback(this));
            else {
                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
                if (analyticsTracker.isEnable()) {
                    analyticsTracker.recordAction("mobileapp/app/open", analyticsTracker.actionPrefix + "mobileapp/app/open", null, 0L);
                }
            }
            // A null or empty session id opens the login screen on top of this one; unlike the
            // redirects above, this activity is not finished.
            if (TextUtils.isEmpty(ProfileManager.getInstance(this).getSelectedProfile().getSSOSessionID(this))) {
                Intent intent = new Intent(this, MsisdnLoginActivity.class);
                intent.putExtra("MANUAL", true);
                startActivity(intent);
            }
            EncodingChecker.upgradeChecked = true;
        }
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        UpdateNotifier.getInstance();
        UpdateNotifier.initStatistics(this);
        // Dismissing here keeps a showing dialog from outliving the window of its activity.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    @Override
    protected void onRestart() {
        if (SyncContext.instance == null) {
            SyncContext.instance = new SyncContext();
        }
        // This is the same redirect as in onCreate but without a return, so super.onRestart still
        // runs after finish, as the framework requires the super call.
        if (SyncContext.instance.syncRunning) {
            if (SyncMLClient.getInstance().getSyncTriggerHandler() != null) {
                if (!SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
                    Intent iAutoSync = new Intent(this, AutoSyncScreen.class);
                    this.startActivity(iAutoSync);
                    this.finish();

                }
            }
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkOptionalUpdate() {
        // When an update is offered, a new dialog replaces the reference, and
        // onOptionalUpdateCheck dismisses a showing one first. The dialog ignores outside touches,
        // so it closes only through its buttons or a cancel, which MainCancelListener handles.
        if (UpdateNotifier.getInstance().isOptionalUpdate()) {
            AppLogger.writeTrace("Optional update required. Displaying update dialog");
            final String downLoadUrl = UpdateStore.getInstance().getDownloadUrl(this);
            // show update dialog
            updateDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.conf_optional_update_message)
                    .setPositiveButton(
                            AppConfig.getResourceString(R.string.btn_yes), new UrlOpenClickListener(this, downLoadUrl))
                    .setNegativeButton(
                            AppConfig.getResourceString(R.string.btn_no), new ScreenDismissListener(this))
                    .setOnCancelListener(new MainCancelListener(this)).create();

            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
        } else {
            // Without an offered update, a dialog left from an earlier check is dismissed and
            // forgotten.
            if (updateDialog != null && updateDialog.isShowing()) {
                AppLogger.writeTrace("Dismissing optional update dialog");
                updateDialog.dismiss();
                updateDialog = null;
            }
        }
    }

    /**
     * Triggers synchronization manually.
     * Starts new <code>AutoSyncScreen</code>.
     *
     * @param caller The caller activity.
     */
    public static void startManualSync(final ScreenMain caller) {
        // The extra marks this start of the sync screen as user-triggered, unlike the plain start
        // used when a sync is already running.
        final Intent iAutoSync = new Intent(caller, AutoSyncScreen.class);
        iAutoSync.putExtra("screensync_is_manual", true);
        caller.startActivity(iAutoSync);
    }

    public static void triggerManualSync(ScreenMain screenMain) {
        if (SsoPreferences.isNetworkAvailable(screenMain)) {
            AppLogger.writeTrace("MANUAL TRIGGERED SYNC! USER PRESSED SYNC_NOW BUTTON!");

            // Battery state is judged against the selected profile. When the level is too low, a
            // confirmation dialog is shown: yes goes to ScreenMainClickListener, no goes to
            // LowBatteryDeclinedListener, and the dialog ignores outside touches.
            boolean batteryOkForSync = SsoPreferences.isBatteryOkForSync(screenMain, ProfileManager.getInstance(screenMain).getSelectedProfile());
            if (batteryOkForSync)
                startManualSync(screenMain);
            else {
                final AlertDialog confDialog = new AlertDialog.Builder(screenMain)
                        .setMessage(AppConfig.getResourceString(R.string.conf_low_battery))
                        .setPositiveButton(
                                AppConfig.getResourceString(R.string.btn_yes), new ScreenMainClickListener(screenMain))
                        .setNegativeButton(
                                AppConfig.getResourceString(R.string.btn_no), new LowBatteryDeclinedListener(screenMain)).create();
                confDialog.setCanceledOnTouchOutside(false);
                confDialog.show();
            }
        } else {
            // Without a network neither the battery check nor a dialog runs; a short toast centred
            // on screen reports the missing connection.
            final Toast toast = Toast.makeText(screenMain, AppConfig.getResourceString(R.string.alert_no_connection), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens the restore screen if a network connection is available.
     *
     * @param caller the calling activity.
     */
    public static void openRestoreScreen(ScreenMain caller) {
        if (SsoPreferences.isNetworkAvailable(caller)) {
            final Intent iRestore = new Intent(caller, RestoreActivity.class);
            caller.startActivity(iRestore);
        } else {
            final Toast toast = Toast.makeText(caller, AppConfig.getResourceString(R.string.alert_no_connection), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    private void initButtons() {
        syncNowButton = this.findViewById(R.id.btnSyncNow);
        this.syncNowButton.setOnClickListener(new ManualSyncClickListener(this));

        // Restore clicks are handled by PhoneStatePermissionListener, while sync clicks go to
        // ManualSyncClickListener.
        restoreButton = (Button) this.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new PhoneStatePermissionListener(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating creates fresh views without listeners or disabled state, so the buttons are
        // wired again and the AllowRestore rule is reapplied, as in onCreate.
        this.setContentView(R.layout.screen_main);

        initButtons();

        if (!AppConfig.getBoolean("AllowRestore", true)) {
            restoreButton.setEnabled(false);
        }
    }

}
