package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

/**
 * Handles the contacts permission result on the settings screen. The contacts checkbox is set to
 * match the result first, then the settings are saved if they changed, so the save sends that state.
 */
final class CheckedPermissionListener extends PermissionResultHandler {
    private SettingsActivity settingsScreen;
    CheckedPermissionListener(SettingsActivity screenSettings){
        this.settingsScreen = screenSettings;
    }

    @Override
    public final void onContactPermissionResult(boolean isGranted) {
        super.onContactPermissionResult(isGranted);

        // The listener is removed while the state is set, so this programmatic change does not
        // reach the screen's own checked-change handler.
        settingsScreen.contactsCheck.setOnCheckedChangeListener(null);
        settingsScreen.contactsCheck.setChecked(isGranted);
        settingsScreen.contactsCheck.setOnCheckedChangeListener(this.settingsScreen);
        this.settingsScreen.saveIfChanged();

        if (!isGranted) {
            Toast toast = Toast.makeText(settingsScreen, this.settingsScreen.getString(R.string.db_deselected_permission_denied), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
