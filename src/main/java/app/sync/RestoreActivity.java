/*
 * Screen for choosing which data stores to restore from the server: contacts (data type 1) and
 * appointments (data type 2). On create, and on resume after a load or a failed operation, it
 * first settles roaming: it asks the user, shows a refusal notice, or starts the progress
 * operation. That operation's performSync hides the checkbox of any store the server reports in
 * state 2. startRestore reads the usable checkboxes and records each store's previous state in the
 * profile. It then switches the chosen stores to a restore sync type, checks the battery, and
 * passes the choices to AutoSyncScreen as a refresh.
 */
package app.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class RestoreActivity extends ProgressActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Package-private so the static startRestore can read them.
     */
    CheckBox contactsCheckBox;
    CheckBox appointmentsCheckBox;

    private TextView descriptionView;
    private TextView mmWarningView;
    private Button restoreButton;

    private boolean callbacksEnabled = true;
    /**
     * Read when the activity is constructed and used only to hide the description;
     * storeRestoreState reads the same setting again.
     */
    private boolean nonDestructiveRestore = AppConfig.getBoolean("NonDestructiveRestore", true);
    /**
     * Set by performSync and onOperationFailed, and cleared when a permission request starts, so
     * returning from the permission dialog does not repeat the roaming check.
     */
    private boolean reloadOnResume = false;

    /**
     * Maps data type (1 contacts, 2 appointments) to whether it was chosen; sent as the
     * doRefreshOptions extra.
     */
    HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * A checkbox that is missing, disabled or not VISIBLE counts as unchecked, so stores hidden by
     * configuration or by performSync are never restored.
     */
    static void startRestore(RestoreActivity activity)
    {
        boolean restoreContacts;
        if (activity.contactsCheckBox != null && activity.contactsCheckBox.isEnabled() && activity.contactsCheckBox.getVisibility() == View.VISIBLE)
            restoreContacts = activity.contactsCheckBox.isChecked();
        else
            restoreContacts = false;

        boolean restoreAppointments;
        if (activity.appointmentsCheckBox != null && activity.appointmentsCheckBox.isEnabled() && activity.appointmentsCheckBox.getVisibility() == View.VISIBLE)
            restoreAppointments = activity.appointmentsCheckBox.isChecked();
        else
            restoreAppointments = false;

        // Both keys are always written, with FALSE for stores that were not chosen.
        activity.checkedStates.put(1, restoreContacts ? Boolean.TRUE : Boolean.FALSE);
        activity.checkedStates.put(2, restoreAppointments ? Boolean.TRUE : Boolean.FALSE);

        // The profile is changed before the battery check, whichever way the prompt below is
        // answered.
        storeRestoreState(activity, restoreContacts, restoreAppointments);

        // With enough battery the refresh starts at once; otherwise the dialog's listeners decide
        // what happens.
        if (SsoPreferences.isBatteryOkForSync(activity, ProfileManager.getInstance(activity).getSelectedProfile()))
        {
            activity.launchSyncRefresh();
            return;
        }

        // battery is low: ask the user whether to go on
        AlertDialog alert = new AlertDialog.Builder(activity).setMessage(AppConfig.getResourceString(R.string.conf_low_battery))
                .setPositiveButton(AppConfig.getResourceString(R.string.btn_yes), new RestoreLowBatteryConfirmListener(activity))
                .setNegativeButton(AppConfig.getResourceString(R.string.btn_no), new RestoreLowBatteryDeclinedListener(activity))
                .create();

        // Touching outside the dialog does not dismiss it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        loading = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_restore);

        setTitle(AppConfig.getResourceString(R.string.restore));

        descriptionView = (TextView) findViewById(R.id.description);
        // The description text is hidden when restore is non-destructive.
        if (nonDestructiveRestore)
            descriptionView.setVisibility(View.GONE);

        mmWarningView = (TextView) findViewById(R.id.mmWarning);

        contactsCheckBox = (CheckBox) findViewById(R.id.checkContacts);
        appointmentsCheckBox = (CheckBox) findViewById(R.id.checkAppointments);

        // Checkboxes of disabled databases start GONE; performSync never re-shows a GONE box, and
        // onOperationComplete only shows boxes of enabled databases.
        if (!AppConfig.isDatabaseEnabled(1))
            contactsCheckBox.setVisibility(View.GONE);

        if (!AppConfig.isDatabaseEnabled(2))
            appointmentsCheckBox.setVisibility(View.GONE);

        // Checking either box can start a permission request, handled in onCheckedChanged.
        contactsCheckBox.setOnCheckedChangeListener(this);
        appointmentsCheckBox.setOnCheckedChangeListener(this);

        RestoreButtonListener restoreListener = new RestoreButtonListener(this);

        restoreButton = (Button) findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(restoreListener);

        // Either shows a roaming dialog or starts the load operation.
        checkRoamingPrompt();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared before the roaming check, so it runs at most once per trigger.
        if (reloadOnResume)
        {
            AppLogger.writeTrace("ScreenRestoreDB.onResume: loading settings");
            reloadOnResume = false;

            checkRoamingPrompt();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected final boolean usesProgressIndicator()
    {
        return true;
    }

    /**
     * The checked-state map travels as a serializable HashMap extra, and this screen finishes so
     * going back does not return to it.
     */
    final void launchSyncRefresh()
    {
        // go to sync screen
        Intent syncIntent = new Intent(this, AutoSyncScreen.class);
        syncIntent.putExtra("doRefresh", true);
        syncIntent.putExtra("doRefreshOptions", this.checkedStates);
        syncIntent.putExtra("screensync_is_manual", true);
        startActivity(syncIntent);
        finish();
    }

    /**
     * Three outcomes. If roaming is allowed by both the app config and the selected profile, the
     * user is asked. If the config allows it but the profile does not, a notice is shown whose OK
     * button uses DialogFinishListener. In every other case, including not roaming or config
     * setting false, the operation starts directly.
     */
    private void checkRoamingPrompt()
    {
        boolean syncOnRoamingConfig = AppConfig.getBoolean("SyncOnRoaming", true);
        boolean isRoaming = SsoPreferences.isRoaming(this);
        boolean syncOnRoaming = AppConfig.getProfileBoolean("SyncOnRoaming", ProfileManager.getInstance(this).getSelectedProfile(), true);

        if (syncOnRoamingConfig && isRoaming && syncOnRoaming)
        {
            AlertDialog alert = new AlertDialog.Builder(this).setMessage(AppConfig.getResourceString(R.string.conf_roaming_question))
                    .setPositiveButton(AppConfig.getResourceString(R.string.btn_yes), new RestoreRoamingConfirmListener(this))
                    .setNegativeButton(AppConfig.getResourceString(R.string.btn_no), new RestoreRoamingDeclinedListener(this))
                    .create();

            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        else if (syncOnRoamingConfig && isRoaming && !syncOnRoaming)
        {
            AlertDialog alert = new AlertDialog.Builder(this).setMessage(AppConfig.getResourceString(R.string.alert_sync_on_roaming_denied))
                    .setNeutralButton(android.R.string.ok, new DialogFinishListener(this))
                    .create();

            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        else
            startOperation();
    }

    /**
     * Records each enabled store's previous data type, active flag and sync type as
     * "type#active#syncType^" in DataStoreOriginalState. It then applies the choice: the active
     * flag takes the chosen value, and a chosen store gets sync type 240 when restore is
     * non-destructive, otherwise 205. For example, active contacts with sync type 200, chosen for
     * restore, are recorded as "1#true#200^".
     */
    public static void storeRestoreState(ContextWrapper context, boolean restoreContacts, boolean restoreAppointments)
    {
        StringBuffer restoreItemState = new StringBuffer();

        SyncProfile profile = ProfileManager.getInstance(context).getSelectedProfile();
        Hashtable dataStores = profile.getDataStoreItemList();
        DataStoreItem dataStoreItem;
        boolean nonDestructive = AppConfig.getBoolean("NonDestructiveRestore", true);
        int defaultSyncType = 0;

        if (nonDestructive)
            defaultSyncType = 240;
        else
            defaultSyncType = 205;

        if (AppConfig.isDatabaseEnabled(1))
        {
            dataStoreItem = findItemByDataType(dataStores, 1);

            // A store missing from the profile is created by the factory and added to the table
            // under its data type before being recorded.
            if (dataStoreItem == null)
            {
                dataStoreItem = DataStoreItemFactory.getDataStoreItem(1);
                dataStores.put(new Integer(dataStoreItem.getDataType()), dataStoreItem);
            }

            restoreItemState.append(dataStoreItem.getDataType());
            restoreItemState.append("#");
            restoreItemState.append(dataStoreItem.isActive());
            restoreItemState.append("#");
            restoreItemState.append(dataStoreItem.getM_SyncType());
            restoreItemState.append("^");

            // Set even when the box is unchecked, so unchosen stores become inactive while keeping
            // their sync type.
            dataStoreItem.setActive(restoreContacts);

            if (restoreContacts)
                dataStoreItem.setM_SyncType(defaultSyncType);
        }

        if (AppConfig.isDatabaseEnabled(2))
        {
            dataStoreItem = findItemByDataType(dataStores, 2);

            if (dataStoreItem == null)
            {
                dataStoreItem = DataStoreItemFactory.getDataStoreItem(2);
                dataStores.put(new Integer(dataStoreItem.getDataType()), dataStoreItem);
            }

            restoreItemState.append(dataStoreItem.getDataType());
            restoreItemState.append("#");
            restoreItemState.append(dataStoreItem.isActive());
            restoreItemState.append("#");
            restoreItemState.append(dataStoreItem.getM_SyncType());
            restoreItemState.append("^");

            dataStoreItem.setActive(restoreAppointments);

            if (restoreAppointments)
                dataStoreItem.setM_SyncType(defaultSyncType);
        }

        // The changed table and the original-state string go back to ProfileManager as the
        // selected profile.
        profile.setDataStoreItemList(dataStores);

        profile.setConfigValue("DataStoreOriginalState", restoreItemState.toString());

        ProfileManager.getInstance(context).setSelectedProfile(profile);
    }

    /**
     * Adjusts checkbox visibility from the selected profile's stores. A store whose server state
     * is 2 hides its box, and any other state shows it. Boxes that are already GONE, whether for a
     * disabled database or from an earlier hide, stay GONE.
     */
    @Override
    protected final void performSync()
    {
        // Set first so the next resume repeats the roaming check and this load.
        reloadOnResume = true;

        syncProfile = ProfileManager.getInstance(this).getSelectedProfile();

        Enumeration dataStoreItems = syncProfile.getDataStoreItemList().elements();
        DataStoreItem dataStoreItem;

        while (dataStoreItems.hasMoreElements())
        {
            dataStoreItem = (DataStoreItem) dataStoreItems.nextElement();

            if (dataStoreItem.getDataType() == 1)
            {
                if (contactsCheckBox.getVisibility() != View.GONE)
                {
                    if (dataStoreItem.getServerState() == 2)
                        contactsCheckBox.setVisibility(View.GONE);
                    else
                        contactsCheckBox.setVisibility(View.VISIBLE);
                }
            }
            else if (dataStoreItem.getDataType() == 2)
            {
                if (appointmentsCheckBox.getVisibility() != View.GONE)
                {
                    if (dataStoreItem.getServerState() == 2)
                        appointmentsCheckBox.setVisibility(View.GONE);
                    else
                        appointmentsCheckBox.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected final void onOperationComplete()
    {
        // Shows the box of each enabled database and hides the mmWarning text.
        if (AppConfig.isDatabaseEnabled(1))
            contactsCheckBox.setVisibility(View.VISIBLE);

        if (AppConfig.isDatabaseEnabled(2))
            appointmentsCheckBox.setVisibility(View.VISIBLE);

        mmWarningView.setVisibility(View.GONE);
    }

    @Override
    protected final void onOperationFailed()
    {
        reloadOnResume = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        callbacksEnabled = false;

        switch (requestCode)
        {
            // Request code 10 with any result other than RESULT_OK closes the screen; other codes
            // are ignored.
            case 10:
                if (resultCode != RESULT_OK)
                    finish();
                break;
        }

        callbacksEnabled = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unchecking never asks for permissions. Checking a box without both its read and write
        // permissions unchecks it again and starts a request: code 50 for contacts, code 60 for
        // the calendar, with the box handed to the callback.
        if (isChecked)
        {
            if (buttonView.getId() == R.id.checkContacts)
            {
                String perms[] = { Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS };

                if (!PermissionChecker.hasAllPermissions(this, perms))
                {
                    buttonView.setChecked(false);

                    // Stops the resume after the permission dialog from re-running the roaming
                    // check and load.
                    reloadOnResume = false;
                    // The rationale state comes from the read permission alone.
                    int rationaleState = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CONTACTS);
                    requestPermissionsWithRationale(perms, getString(R.string.contact_permission_request_rationale), 50, rationaleState, new ContactsPermissionCallback(this, buttonView));
                }
            }
            else if (buttonView.getId() == R.id.checkAppointments)
            {
                String perms[] = { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR };

                if (!PermissionChecker.hasAllPermissions(this, perms))
                {
                    buttonView.setChecked(false);

                    reloadOnResume = false;

                    int rationaleState = PermissionChecker.getRationaleState(this, Manifest.permission.READ_CALENDAR);
                    requestPermissionsWithRationale(perms, getString(R.string.calendar_permission_request_rationale), 60, rationaleState, new CalendarPermissionCallback(this, buttonView));
                }
            }
        }
    }

}
