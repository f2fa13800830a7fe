/*
 * Backs a settings screen for choosing which data kinds sync (contacts, appointments, messages),
 * automatic or manual sync, and roaming sync. onCreate shows rows according to AppConfig flags and
 * sets the radios from the selected profile; performSync and onOperationComplete load the
 * profile's data-store items into the boxes, then snapshot them. saveSettings writes the boxes
 * back into the profile, then either starts a background save or restarts content observers and
 * finishes. Back press and saveIfChanged save only when a box differs from the snapshot. The
 * uiReady, calendarPending and resumeReload flags keep programmatic changes and returns from other
 * screens from starting extra pickers or reloads.
 */
package app.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.o3sis.ScreenAuthWaiting;

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsActivity extends ProgressActivity implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Runnable shared by every remote save: saveSettings hands this one instance to a new
     * settingsSaverThread each time.
     */
    private SaveSyncSettingsTask saveTask = new SaveSyncSettingsTask(this);
    CheckBox contactsCheck;
    CheckBox appointmentsCheck;
    RadioButton autoSyncRadio;
    private RadioButton manualSyncRadio;
    private LinearLayout autoSyncLayout;
    private LinearLayout appointmentsLayout;
    LinearLayout messagesLayout;
    private RadioButton roamingSyncRadio;
    private RadioButton noRoamingSyncRadio;
    CheckBox messagesCheck;
    /**
     * When true, the next onResume calls startOperation to reload the boxes. Returning from
     * request 13 or 14, and clearResumeReload, set it false so a tick just made is not reloaded
     * over; onResume sets it back to true, so one skip only covers one resume.
     */
    boolean resumeReload = true;
    /**
     * Result of the latest hasCalendars query; it is queried again before each use, not kept from
     * an earlier query.
     */
    private boolean calendarAvailable = false;
    /**
     * False while code sets boxes from the profile or from a result; onCheckedChanged starts the
     * selective-backup calendar flow for the appointments box only while it is true.
     */
    private boolean uiReady = false;

    /**
     * Built by snapshotCheckStates and null until the first snapshot, which makes
     * hasUnsavedChanges report no change before any load has finished.
     */
    private CompoundButton[] checkBoxes;
    /**
     * Slot i holds the checked state of checkBoxes[i] at the last snapshot.
     */
    private boolean[] checkedSnapshot = new boolean[12];

    private TextView cosDescription;
    private Button cosButton;

    /**
     * Set when a calendar picker is scheduled and cleared in onResume; while it is set, ticking
     * the appointments box in selective-backup mode schedules nothing more.
     */
    private boolean calendarPending = false;

    /**
     * App-level flags read once in onCreate; they decide which rows show and which
     * ".DefaultEnable" profile keys saveSettings writes.
     */
    private boolean syncOnRoaming;
    private boolean autoSync;
    private boolean remindMeOfSync;
    private boolean confirmAutoSync;

    /**
     * Observers are cancelled before being started again, so they are never registered twice. From
     * API 26 they are scheduled as a job; on older releases startObservers starts them directly.
     */
    static void restartContentObservers(SettingsActivity activity) {
        AppLogger.writeTrace("Stop content observer from settings");
        ApplicationStateTemplate.cancelObservers(activity);
        AppLogger.writeTrace("Start content observer from settings");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationStateTemplate.scheduleObserverJobs(activity);
            return;
        }
        ApplicationStateTemplate.startObservers(activity);
    }

    /**
     * Shows the same centred short toast that saveSettings shows in its local branch, built from
     * the application context.
     */
    static void showSettingsSavedToast(SettingsActivity activity) {
        Toast toast = Toast.makeText(activity.getApplicationContext(), AppConfig.getResourceString(R.string.alert_settings_saved), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Asks for both calendar permissions if either is missing, passing along the READ_CALENDAR
     * rationale state and keeping isAutomatic in the callback. Only when both permissions are held
     * does it go straight to the picker.
     */
    static void requestCalendarAccess(SettingsActivity activity, boolean isAutomatic) {
        if (!PermissionChecker.hasAllPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
            int state = PermissionChecker.getRationaleState(activity, Manifest.permission.READ_CALENDAR);
            activity.requestPermissionWithRationale(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, activity.getString(R.string.calendar_permission_request_rationale), 60, state, new PermissionResultCallback(activity, isAutomatic));
            return;
        }
        activity.openCalendarPicker(isAutomatic);
    }

    /**
     * Makes the next onResume skip startOperation; the return value is always false.
     */
    static boolean clearResumeReload(SettingsActivity activity) {
        activity.resumeReload = false;
        return false;
    }

    static void startCalendarPicker(SettingsActivity activity, boolean isAutomatic) {
        activity.openCalendarPicker(isAutomatic);
    }

    /**
     * Does nothing when no save progress dialog was created or when it is already hidden.
     */
    final void cancelProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The open event is recorded only when analytics is enabled; the second argument prefixes
        // the same path with actionPrefix.
        AnalyticsTracker analytics = AnalyticsTracker.getInstance(this);
        if (analytics.isEnable()) {
            analytics.recordAction("mobileapp/settings/open", analytics.actionPrefix + "mobileapp/settings/open", null, 0);
        }

        this.setContentView(R.layout.screen_settings);
        this.setTitle(AppConfig.getResourceString(R.string.settings));
        this.settingsReady = false;

        AppLogger.writeTrace("SWITCHING TO SETTINGS SCREEN");

        this.appointmentsLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutAppointments);
        this.messagesLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutMessages);
        this.contactsCheck = (CheckBox) findViewById(R.id.checkContacts);
        this.appointmentsCheck = (CheckBox) findViewById(R.id.checkAppointments);
        this.messagesCheck = (CheckBox) findViewById(R.id.checkMessages);

        // Data type 1 drives the contacts box; when that type is disabled, the box is unticked and
        // removed from the layout.
        if (AppConfig.isDatabaseEnabled(1)) {
            this.contactsCheck.setVisibility(View.VISIBLE);
            this.contactsCheck.setOnCheckedChangeListener(this);
        } else {
            this.contactsCheck.setChecked(false);
            this.contactsCheck.setVisibility(View.GONE);
        }

        // One appointments row serves both data types 2 and 4; saveSettings writes both items from
        // this single box.
        if (AppConfig.isDatabaseEnabled(2) || AppConfig.isDatabaseEnabled(4)) {
            this.appointmentsLayout.setVisibility(View.VISIBLE);
        } else {
            this.appointmentsCheck.setChecked(false);
            this.appointmentsLayout.setVisibility(View.GONE);
        }

        if (AppConfig.isDatabaseEnabled(8)) {
            this.messagesLayout.setVisibility(View.VISIBLE);
        } else {
            this.messagesCheck.setChecked(false);
            this.messagesLayout.setVisibility(View.GONE);
        }

        // With no selected profile, a "Default" one is created and selected, so the reads below
        // have a profile to use.
        this.syncProfile = ProfileManager.getInstance(this).getSelectedProfile();
        if (this.syncProfile == null) {
            this.syncProfile = ProfileManager.getInstance(this).createEmptySyncProfile("Default");
            ProfileManager.getInstance(this).setSelectedProfile(this.syncProfile);
        }

        // With SyncOnRoaming off app-wide, the roaming row is hidden and both roaming radios stay
        // null. This is why saveSettings reads them only when syncOnRoaming is set, and why the
        // snapshot skips null entries.
        this.syncOnRoaming = AppConfig.getBoolean("SyncOnRoaming", true);
        LinearLayout roamingLayout = (LinearLayout) findViewById(R.id.LinearLayoutRoaming);
        if (!this.syncOnRoaming) {
            roamingLayout.setVisibility(View.GONE);
        } else {
            roamingLayout.setVisibility(View.VISIBLE);

            this.roamingSyncRadio = (RadioButton) findViewById(R.id.RadioButtonRoamingSync);
            this.noRoamingSyncRadio = (RadioButton) findViewById(R.id.RadioButtonNoRoamingSync);

            // The profile value, which defaults to true, picks which of the two roaming radios
            // starts checked.
            if (AppConfig.getProfileBoolean("SyncOnRoaming", this.syncProfile, true)) {
                this.roamingSyncRadio.setChecked(true);
            } else {
                this.noRoamingSyncRadio.setChecked(true);
            }

            this.roamingSyncRadio.setOnCheckedChangeListener(this);
            this.noRoamingSyncRadio.setOnCheckedChangeListener(this);
        }

        this.autoSyncLayout = (LinearLayout) findViewById(R.id.layoutAutoSync);
        this.confirmAutoSync = AppConfig.getBoolean("ConfirmAutoSync", false);
        this.autoSync = AppConfig.getBoolean("AutoSync", true);
        this.remindMeOfSync = AppConfig.getBoolean("RemindMeOfSync", false);
        this.autoSyncRadio = (RadioButton) findViewById(R.id.RadioButtonAutoSync);
        this.manualSyncRadio = (RadioButton) findViewById(R.id.RadioButtonManualSync);
        this.autoSyncRadio.setText(AppConfig.getResourceString(R.string.settings_remind_me_sync));
        if (this.remindMeOfSync) {
            autoSyncRadio.setText(AppConfig.getResourceString(R.string.settings_remind_me_sync));
        }

        AppConfig.getProfileBoolean("ConfirmAutoSync", this.syncProfile, false);
        // The profile defaults differ: automatic sync defaults to off and the reminder to on.
        boolean activeSync = AppConfig.getProfileBoolean("AutoSync", this.syncProfile, false);
        boolean activeReminder = AppConfig.getProfileBoolean("RemindMeOfSync", this.syncProfile, true);
        // The whole sync-mode row disappears only when neither automatic sync nor reminders are
        // enabled app-wide.
        if (!this.autoSync && !this.remindMeOfSync) {
            this.autoSyncLayout.setVisibility(View.GONE);
        }

        // The reminder setting wins over automatic sync: with both flags on, the radio follows
        // RemindMeOfSync from the profile.
        if (this.remindMeOfSync) {
            this.autoSyncRadio.setChecked(activeReminder);
        } else if (this.autoSync) {
            this.autoSyncRadio.setChecked(activeSync);
        }

        // Manual is set to the opposite of automatic, so exactly one of the pair is checked even
        // when neither branch above ran.
        this.manualSyncRadio.setChecked(!autoSyncRadio.isChecked());

        Button calendarSelectButton = (Button) findViewById(R.id.buttonCalendarSelect);
        // Without selective backup the button is INVISIBLE rather than GONE, so it still takes up
        // its place in the layout.
        if (AppConfig.getBoolean("SelectiveBackup", false)) {
            calendarSelectButton.setVisibility(View.VISIBLE);
            calendarSelectButton.setOnClickListener(new CalendarSelectClickListener(this));
        } else {
            calendarSelectButton.setVisibility(View.INVISIBLE);
        }

        cosDescription = (TextView) findViewById(R.id.txtCOSDecription);
        cosButton = (Button) findViewById(R.id.btnCOS);

        // The layout_cos row and its click handler are set up only when settings are saved
        // remotely and AllowCOSChange is on.
        if (this.settingsSavedRemotely) {
            if (AppConfig.getBoolean("AllowCOSChange", false)) {
                findViewById(R.id.layout_cos).setVisibility(View.VISIBLE);
                cosButton.setOnClickListener(new CosChangeClickListener(this));
            }
        }

        // Listeners are attached after the initial states are set above, so those setChecked calls
        // do not reach onCheckedChanged.
        this.manualSyncRadio.setOnCheckedChangeListener(this);
        this.autoSyncRadio.setOnCheckedChangeListener(this);
        this.messagesCheck.setOnCheckedChangeListener(this);
        this.contactsCheck.setOnCheckedChangeListener(this);
        this.appointmentsCheck.setOnCheckedChangeListener(this);

        // Unlike restartContentObservers, this path always calls startObservers directly, with no
        // job scheduling on API 26 and later.
        AppLogger.writeTrace("Stop content observer from settings");
        ApplicationStateTemplate.cancelObservers(this);

        AppLogger.writeTrace("Start content observer from settings");
        ApplicationStateTemplate.startObservers(this);
    }

    /**
     * Snapshot current check states so we can detect real changes later.
     */
    private void snapshotCheckStates() {
        // Entry order fixes the snapshot slots. The array is rebuilt on each call so it holds the
        // radios as they are now, and a null roaming radio leaves its slot unchanged.
        checkBoxes = new CompoundButton[]{
                contactsCheck, appointmentsCheck, messagesCheck,
                autoSyncRadio, manualSyncRadio,
                roamingSyncRadio, noRoamingSyncRadio
        };
        for (int i = 0; i < checkBoxes.length; i++) {
            if (checkBoxes[i] != null) {
                checkedSnapshot[i] = checkBoxes[i].isChecked();
            }
        }
    }

    /**
     * Returns true if any setting differs from the last snapshot.
     */
    private boolean hasUnsavedChanges() {
        if (checkBoxes == null) return false;
        for (int i = 0; i < checkBoxes.length; i++) {
            // Null entries are skipped. Example: if contacts was ticked at the snapshot and is
            // unticked now, slot 0 differs and true is returned at once.
            if (checkBoxes[i] != null && checkedSnapshot[i] != checkBoxes[i].isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries calendars each time. When calendars exist, it starts CalendarSelectorActivity for
     * request 13, whose result onActivityResult handles, and records an open event ending in auto
     * or user. When there are none, it shows an OK-only alert that ignores touches outside it.
     */
    private void openCalendarPicker(boolean isAutomatic) {
        this.calendarAvailable = ScreenAuthWaiting.AccountActivationCallback.hasCalendars(getContentResolver());

        if (this.calendarAvailable) {
            Intent settingsIntent = new Intent(SettingsActivity.this, CalendarSelectorActivity.class);
            startActivityForResult(settingsIntent, 13);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(this);
            String action;
            if (isAutomatic) {
                action = "mobileapp/gallery/calendars/open/auto";
            } else {
                action = "mobileapp/gallery/calendars/open/user";
            }
            analytics.recordAction(action, analytics.actionPrefix + action, null, 0);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(AppConfig.getResourceString(R.string.cal_no_cal_avail)).setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A picker can be scheduled again once the activity is back in front.
        this.calendarPending = false;

        // The reload is skipped for this one resume when resumeReload was cleared; the flag is set
        // back to true straight after.
        if (this.resumeReload) {
            startOperation();
        }

        this.resumeReload = true;
    }

    @Override
    public void onBackPressed() {
        // With changes, leaving is handed to saveSettings(true). The local branch finishes the
        // activity; the remote branch starts the save thread and shows progress instead of going
        // back.
        if (hasUnsavedChanges()) {
            saveSettings(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected final boolean isSettingsScreen() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // uiReady stays false while results change boxes, so ticking appointments for request 13
        // does not start another calendar flow in onCheckedChanged.
        this.uiReady = false;

        switch (requestCode) {
            case 10:
                // For request 10, any result other than RESULT_OK closes the settings screen.
                if (resultCode != RESULT_OK) {
                    this.finish();
                }
                break;
            case 13:
                // No reload happens on the following onResume, so the box ticked for a successful
                // picker result is not overwritten.
                this.resumeReload = false;
                if (resultCode == RESULT_OK) {
                    this.appointmentsCheck.setChecked(true);
                }
                break;
            case 14:
                this.resumeReload = false;
                break;
        }

        this.uiReady = true;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void performSync() {
        // If either box is missing, the method returns here with uiReady left false.
        this.uiReady = false;
        if (this.contactsCheck == null || this.appointmentsCheck == null) {
            return;
        }

        // Listeners are detached so that ticking boxes from the profile cannot start permission
        // requests; they are attached again at the end.
        this.contactsCheck.setOnCheckedChangeListener(null);
        this.appointmentsCheck.setOnCheckedChangeListener(null);

        this.syncProfile = ProfileManager.getInstance(this).getSelectedProfile();

        // Each contacts item maps its server state onto the box: 1 ticks it, 0 unticks it, and 2
        // unticks and hides it. Any other state leaves the box as it is.
        Enumeration elements = this.syncProfile.getDataStoreItemList().elements();

        while (elements.hasMoreElements()) {
            DataStoreItem item = (DataStoreItem) elements.nextElement();

            if (item.getDataType() == 1) {
                if (item.getServerState() == 1) {
                    this.contactsCheck.setChecked(true);
                } else if (item.getServerState() == 0) {
                    this.contactsCheck.setChecked(false);
                } else if (item.getServerState() == 2) {
                    this.contactsCheck.setChecked(false);
                    this.contactsCheck.setVisibility(View.GONE);
                }
                continue;
            }

            if (item.getDataType() == 2) {
                // With both calendar permissions, server state 1 or 0 ticks or unticks the box
                // when calendars exist; with no calendars and a state other than 2, the box is
                // disabled. Without the permissions the box is unticked.
                if (PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
                    this.calendarAvailable = ScreenAuthWaiting.AccountActivationCallback.hasCalendars(this.getContentResolver());
                    if (this.calendarAvailable || item.getServerState() == 2) {
                        if (item.getServerState() == 1) {
                            this.appointmentsCheck.setChecked(true);
                        } else if (item.getServerState() == 0) {
                            this.appointmentsCheck.setChecked(false);
                        }
                    } else {
                        this.appointmentsCheck.setEnabled(false);
                    }
                } else {
                    AppLogger.writeTrace("Permission to access calendars denied. settings check box to false");
                    this.appointmentsCheck.setChecked(false);
                }

                // Server state 2 hides the appointments row whatever the permissions are.
                if (item.getServerState() == 2) {
                    AppLogger.writeTrace("Calendars not allowed by server, hiding the option");
                    this.appointmentsCheck.setChecked(false);
                    this.appointmentsLayout.setVisibility(View.GONE);
                }
                continue;
            }

            // Type 4 items change nothing here.
            if (item.getDataType() == 4) {
            }
        }

        int messageBackup;
        // Message backup uses the same 0, 1, 2 mapping as the data-store items, with 2 hiding the
        // messages row.
        if ((messageBackup = this.syncProfile.getMessageBackup()) == 1) {
            this.messagesCheck.setChecked(true);
        } else if (messageBackup == 0) {
            this.messagesCheck.setChecked(false);
        } else if (messageBackup == 2) {
            this.messagesCheck.setChecked(false);
            this.messagesLayout.setVisibility(View.GONE);
        }

        // Sync type 0 keeps the label from onCreate; 1 selects the automatic-sync label, and any
        // other value selects the reminder label.
        if (this.syncProfile.getSyncType() != 0) {
            if (this.syncProfile.getSyncType() == 1) {
                this.autoSyncRadio.setText(AppConfig.getResourceString(R.string.settings_automatic_sync));
            } else {
                this.autoSyncRadio.setText(AppConfig.getResourceString(R.string.settings_remind_me_sync));
            }
        }

        int backgroundSync;
        // Background sync 1 selects automatic, 0 selects manual, and 2 selects manual and hides
        // the messages row; other values leave the radios alone.
        if ((backgroundSync = this.syncProfile.getBackgroundSync()) == 1) {
            this.autoSyncRadio.setChecked(true);
            this.manualSyncRadio.setChecked(false);
        } else if (backgroundSync == 0) {
            this.autoSyncRadio.setChecked(false);
            this.manualSyncRadio.setChecked(true);
        } else if (backgroundSync == 2) {
            this.autoSyncRadio.setChecked(false);
            this.manualSyncRadio.setChecked(true);
            this.messagesLayout.setVisibility(View.GONE);
        }

        uiReady = true;
        // The snapshot is taken before the permission checks below. A box unticked there for a
        // missing permission therefore counts as a change, and the next back press saves it.
        snapshotCheckStates();

        if (this.contactsCheck.isChecked() && !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})) {
            this.contactsCheck.setChecked(false);
        }

        if (this.appointmentsCheck.isChecked() && !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
            this.appointmentsCheck.setChecked(false);
        }

        this.appointmentsCheck.setOnCheckedChangeListener(this);
        this.contactsCheck.setOnCheckedChangeListener(this);
    }

    @Override
    protected final void onOperationComplete() {
        // An appointments box that is already checked is left as it is. A messages item hides the
        // messages option. As in performSync, checking a box here does not open the picker.
        this.uiReady = false;
        this.syncProfile = ProfileManager.getInstance(this).getSelectedProfile();
        Enumeration elements = this.syncProfile.getDataStoreItemList().elements();

        while (elements.hasMoreElements()) {
            DataStoreItem item = (DataStoreItem) elements.nextElement();
            switch (item.getDataType()) {
                case 1:
                    if (item.getServerState() != 2) {
                        // Unlike in performSync, the contacts box follows the item's active flag
                        // here instead of its server state, unless that state is 2.
                        this.contactsCheck.setChecked(item.isActive());
                    } else {
                        this.contactsCheck.setChecked(false);
                        this.contactsCheck.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (this.appointmentsCheck.isChecked()) {
                        break;
                    }

                    if (item.getServerState() != 2) {
                        // As in performSync: without the calendar permission the box stays
                        // unchecked and enabled, so ticking it asks for the permission.
                        if (!PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
                            break;
                        }
                        this.calendarAvailable = ScreenAuthWaiting.AccountActivationCallback.hasCalendars(this.getContentResolver());
                        // With calendars present, the box follows the item's active flag; with
                        // none, it is disabled.
                        if (this.calendarAvailable) {
                            this.appointmentsCheck.setChecked(item.isActive());
                        } else {
                            this.appointmentsCheck.setEnabled(false);
                        }
                    } else {
                        this.appointmentsLayout.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    // Any type 8 item hides the messages row.
                    this.messagesLayout.setVisibility(View.GONE);
            }
        }

        uiReady = true;
        // A new snapshot makes the loaded states the baseline for hasUnsavedChanges.
        snapshotCheckStates();
    }

    @Override
    protected final void onOperationFailed() {
        // This makes the next onResume try startOperation again, even if a reload skip had been
        // set.
        this.resumeReload = true;
    }

    /**
     * Each enabled sync-mode key is written as "<key>.DefaultEnable", and all three take the
     * automatic radio's state. Example: with AutoSync and RemindMeOfSync both on and the radio
     * checked, both keys become "true".
     */
    private void saveSettings(boolean showSavingProgress) {
        this.syncProfile = ProfileManager.getInstance(this).getSelectedProfile();
        if (this.syncOnRoaming) {
            this.syncProfile.setConfigValue("SyncOnRoaming" + ".DefaultEnable", String.valueOf(this.roamingSyncRadio.isChecked()));
        }

        if (this.autoSync) {
            this.syncProfile.setConfigValue("AutoSync" + ".DefaultEnable", String.valueOf(this.autoSyncRadio.isChecked()));
        }

        if (this.remindMeOfSync) {
            this.syncProfile.setConfigValue("RemindMeOfSync" + ".DefaultEnable", String.valueOf(this.autoSyncRadio.isChecked()));
        }

        if (this.confirmAutoSync) {
            this.syncProfile.setConfigValue("ConfirmAutoSync" + ".DefaultEnable", String.valueOf(this.autoSyncRadio.isChecked()));
        }

        // One of two analytics events is recorded for roaming, only when its row exists, and one
        // of two for the sync mode.
        if (this.syncOnRoaming) {
            if (this.roamingSyncRadio.isChecked()) {
                AnalyticsTracker.getInstance(this).recordSettingChange(1);
            } else {
                AnalyticsTracker.getInstance(this).recordSettingChange(2);
            }
        }

        if (this.autoSyncRadio.isChecked()) {
            AnalyticsTracker.getInstance(this).recordSettingChange(3);
        } else {
            AnalyticsTracker.getInstance(this).recordSettingChange(4);
        }

        this.syncProfile = ProfileManager.getInstance(this).getSelectedProfile();
        // For each enabled data type, the existing item is found, or a new one is made by the
        // factory and stored under its data type. Its active flag then follows the matching box,
        // with types 2 and 4 both following appointments.
        Hashtable ds = this.syncProfile.getDataStoreItemList();
        DataStoreItem dsItem;
        if (AppConfig.isDatabaseEnabled(1)) {
            dsItem = findItemByDataType(ds, 1);
            if (dsItem == null) {
                dsItem = DataStoreItemFactory.getDataStoreItem(1);
                ds.put(new Integer(dsItem.getDataType()), dsItem);
            }

            dsItem.setActive(this.contactsCheck.isChecked());
        }

        if (AppConfig.isDatabaseEnabled(2)) {
            dsItem = findItemByDataType(ds, 2);
            if (dsItem == null) {
                dsItem = DataStoreItemFactory.getDataStoreItem(2);
                ds.put(new Integer(dsItem.getDataType()), dsItem);
            }

            dsItem.setActive(this.appointmentsCheck.isChecked());
        }

        if (AppConfig.isDatabaseEnabled(4)) {
            dsItem = findItemByDataType(ds, 4);
            if (dsItem == null) {
                dsItem = DataStoreItemFactory.getDataStoreItem(4);
                ds.put(new Integer(dsItem.getDataType()), dsItem);
            }

            dsItem.setActive(this.appointmentsCheck.isChecked());
        }

        if (AppConfig.isDatabaseEnabled(8)) {
            dsItem = findItemByDataType(ds, 8);
            if (dsItem == null) {
                dsItem = DataStoreItemFactory.getDataStoreItem(8);
                ds.put(new Integer(dsItem.getDataType()), dsItem);
            }

            dsItem.setActive(this.messagesCheck.isChecked());
        }

        this.syncProfile.setDataStoreItemList(ds);

        ProfileManager.getInstance(this).setSelectedProfile(this.syncProfile);

        // Stored as 1 when the automatic radio is checked, otherwise 0.
        this.syncProfile.setBackgroundSync(this.autoSyncRadio.isChecked() ? 1 : 0);

        // With remote saving, the profile is saved on its own thread. The progress dialog appears
        // only when asked for and when the activity is not finishing, and cancelProgressDialog
        // removes it. Otherwise the observers are restarted, the saved toast is shown and the
        // screen closes.
        if (this.settingsSavedRemotely) {
            (new Thread(null, this.saveTask, "settingsSaverThread")).start();
            if (showSavingProgress && !this.isFinishing()) {
                String title = AppConfig.getResourceString(R.string.please_wait);
                String message = AppConfig.getResourceString(R.string.saving_settings);
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setTitle(title);
                this.progressDialog.setMessage(message);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.show();
            }
        } else {
            AppLogger.writeTrace("Stop content observer from settings");
            ApplicationStateTemplate.cancelObservers(this);
            AppLogger.writeTrace("Start content observer from settings");
            ApplicationStateTemplate.startObservers(this);

            Toast toast = Toast.makeText(this.getApplicationContext(), AppConfig.getResourceString(R.string.alert_settings_saved), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            this.finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking does nothing here; only a box becoming checked can start a permission request
        // or a picker.
        if (isChecked) {
            // In selective-backup mode, ticking appointments while the UI is ready and no picker
            // is pending has one of two results. Without calendar permissions, the box is unticked
            // and the permissions are requested; with them held, the picker opens after a delay.
            if (AppConfig.getBoolean("SelectiveBackup", false) && buttonView.getId() == R.id.checkAppointments) {
                if (!this.uiReady || this.calendarPending) {
                    return;
                }

                if (!PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
                    this.appointmentsCheck.setChecked(false);
                    int state = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CALENDAR);
                    this.requestPermissionWithRationale(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, this.getString(R.string.calendar_permission_request_rationale), 60, state, new SelectiveCalendarPermissionListener(this));
                    return;
                }

                this.requestCalendarAfterDelay();
            } else {
                // Otherwise, a ticked appointments or contacts box without its two permissions is
                // unticked and the permissions are requested; with them held, the tick stays.
                if (buttonView.getId() == R.id.checkAppointments && !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
                    this.appointmentsCheck.setChecked(false);
                    int state = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CALENDAR);
                    this.requestPermissionWithRationale(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, this.getString(R.string.calendar_permission_request_rationale), 60, state, new DbSelectionListener(this));
                } else if (buttonView.getId() == R.id.checkContacts && !PermissionChecker.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})) {
                    this.contactsCheck.setChecked(false);
                    int state = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CONTACTS);
                    this.requestPermissionWithRationale(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, this.getString(R.string.contact_permission_request_rationale), 50, state, new CheckedPermissionListener(this));
                }
            }
        }
    }

    /**
     * calendarPending is set before posting, so further ticks in selective-backup mode add no
     * second picker until the next onResume. The runnable runs after 200 ms on this thread's
     * looper.
     */
    final void requestCalendarAfterDelay() {
        if (this.appointmentsCheck != null) {
            Handler handler = new Handler();
            this.calendarPending = true;
            handler.postDelayed(new DelayedCalendarPickerRunnable(this), 200L);
        }
    }

    @Override
    protected final void saveIfChanged() {
        // Saves without a progress dialog, and only when a box differs from the snapshot.
        if (hasUnsavedChanges()) {
            saveSettings(false);
        }
    }
}
