package app.sync;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Listener instance for permission dialog to handle ok click.
 *
 */
final class PermissionRequestListener implements DialogInterface.OnClickListener {
    /**
     * Activity reference.
     */
    private BaseActivity activity;

    /**
     * List of permissions to request.
     */
    private String[] permissions;

    /**
     * Passed through unchanged so the activity's permission result callback can tell which request
     * answered.
     */
    private int requestCode;

    /**
     * Constructor to initialize activity and permissions to request.
     *
     * @param activity    reference of activity.
     * @param permissions list of permissions.
     * @param requestCode request code passed to the permission request.
     */
    PermissionRequestListener(BaseActivity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Handle ok click and request permissions.
     *
     * @param dialog dialog to dismiss.
     * @param id     id of button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The explanation dialog closes first. The result arrives later through the activity's
        // onRequestPermissionsResult.
        dialog.dismiss();

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
