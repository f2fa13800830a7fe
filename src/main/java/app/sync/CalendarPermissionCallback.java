/*
 * Reacts to the calendar permission result asked for from the restore screen. After the base
 * handler runs, a denial logs a trace, shows a centred long toast and unchecks the checkbox that
 * asked, while a grant checks it.
 */
package app.sync;

import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class CalendarPermissionCallback extends PermissionResultHandler {

    private RestoreActivity screen;
    private CompoundButton checkBox;

    CalendarPermissionCallback(RestoreActivity screenRestoreDB, CompoundButton buttonView){
        this.screen = screenRestoreDB;
        this.checkBox = buttonView;
    }

    @Override
    public final void onCalendarPermissionResult(boolean isGranted) {
                super.onCalendarPermissionResult(isGranted);
        if (!isGranted) {
            AppLogger.writeTrace("ScreenRestoreDB.onCheckedChanged: permission to access calendar denied");
            Toast toast = Toast.makeText(
                    screen,
                    screen.getString(R.string.db_deselected_permission_denied),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Unchecking reverts the user's tap, so the box is never left selected after
            // permission is refused.
            checkBox.setChecked(false);
            return;
        }
        checkBox.setChecked(true);
    }
}
