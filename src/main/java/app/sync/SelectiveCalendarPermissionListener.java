/*
 * Handles the calendar permission result for the settings screen. On a grant, it checks the
 * appointments box without firing the owner's change handler and asks the owner to request
 * calendar data after a delay. On a denial, it unchecks the box and shows a centred toast.
 */
package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class SelectiveCalendarPermissionListener extends PermissionResultHandler {
    private SettingsActivity owner;

    SelectiveCalendarPermissionListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onCalendarPermissionResult(boolean granted) {
        SettingsActivity.clearResumeReload(this.owner);
        super.onCalendarPermissionResult(granted);
		if (granted) {
			// The listener is detached while the box is checked from code, so the owner's change
			// handler does not run again, and then reattached.
			this.owner.appointmentsCheck.setOnCheckedChangeListener(null);
			this.owner.appointmentsCheck.setChecked(true);
			this.owner.appointmentsCheck.setOnCheckedChangeListener(this.owner);
			this.owner.requestCalendarAfterDelay();
			return;
		}
		// Here the listener stays attached, so the owner sees this change.
		this.owner.appointmentsCheck.setChecked(false);
		AppLogger.writeTrace("Permission to access contact denied");
		Toast toast = Toast.makeText(this.owner, this.owner.getString(R.string.db_deselected_permission_denied), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
