/*
 * Handles the contacts permission result for a checkbox on the restore screen. The base handler
 * runs first; on denial a trace is logged, a long toast is centred on screen and the checkbox is
 * cleared, while a grant checks it.
 */
package app.sync;

import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class ContactsPermissionCallback extends PermissionResultHandler {
    private RestoreActivity screen;
    private CompoundButton checkBox;

    ContactsPermissionCallback(RestoreActivity screenRestoreDB, CompoundButton buttonView){
        this.screen = screenRestoreDB;
        this.checkBox = buttonView;
    }

    @Override
    public final void onContactPermissionResult(boolean isGranted) {
        super.onContactPermissionResult(isGranted);

        if (!isGranted) {
            AppLogger.writeTrace("ScreenRestoreDB.onCheckedChanged: permission to access contact denied");
            Toast toast = Toast.makeText(
                    screen,
                    screen.getString(R.string.db_deselected_permission_denied),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The return keeps the later setChecked(true) from undoing this uncheck.
            checkBox.setChecked(false);
            return;
        }
        checkBox.setChecked(true);
    }
}
