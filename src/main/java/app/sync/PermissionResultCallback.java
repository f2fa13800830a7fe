package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

/**
 * Callback class to receive the result when the user denies or grants the
 * requested runtime permission.
 */
final class PermissionResultCallback extends PermissionResultHandler {

    private SettingsActivity activity;
    private boolean proceedOnGrant;

    /**
     * proceedOnGrant is passed straight to startCalendarPicker once calendar permission is granted.
     */
    PermissionResultCallback(final SettingsActivity host,
            final boolean proceedOnGrant) {

        this.activity = host;
        this.proceedOnGrant = proceedOnGrant;
    }

    @Override
    public void onCalendarPermissionResult(final boolean granted) {

        super.onCalendarPermissionResult(granted);

        // The dialog goes in both outcomes. A denial only shows a centered long toast and stops
        // there.
        activity.cancelProgressDialog();
        if (granted) {
            SettingsActivity.startCalendarPicker(activity, proceedOnGrant);
        } else {
            Toast toast = Toast.makeText(activity,
                    activity
                    .getString(R.string.db_deselected_permission_denied),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
