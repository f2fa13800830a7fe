/*
 * Handles the phone-state permission result after the base handler runs: a grant opens the restore
 * screen from the listener's screen, and a denial shows a long toast saying the operation was
 * aborted.
 */
package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.o3sis.ScreenMain;

final class RestorePermissionHandler extends PermissionResultHandler {

    private PhoneStatePermissionListener listener;

	RestorePermissionHandler(PhoneStatePermissionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onPhoneStatePermissionResult(boolean permissionGranted) {
		super.onPhoneStatePermissionResult(permissionGranted);
		if (permissionGranted) {
            ScreenMain.openRestoreScreen(listener.screen);
		} else {
            Toast noPermissionToast = Toast.makeText(listener.screen,
                    listener.screen.getString(R.string.operation_aborted_permission_denied),
					Toast.LENGTH_LONG);
			// Zero offsets with CENTER place the message mid-screen instead of the default toast
			// position.
			noPermissionToast.setGravity(Gravity.CENTER, 0, 0);
			noPermissionToast.show();
		}
	}
}
