package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class DbSelectionListener extends PermissionResultHandler
{

    private SettingsActivity activity;

    DbSelectionListener(SettingsActivity permissionactivity)
    {
        activity = permissionactivity;
    }

    /**
     * The next resume skips its reload, so the box set here stays. The checkbox mirrors the
     * grant, and a denial also shows a centered long toast.
     */
    @Override
    public final void onCalendarPermissionResult(boolean granted)
    {
        SettingsActivity.clearResumeReload(activity);
        super.onCalendarPermissionResult(granted);
        activity.appointmentsCheck.setChecked(granted);
        if (!granted)
        {
            Toast toast = Toast.makeText(activity, activity.getString(R.string.db_deselected_permission_denied), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
