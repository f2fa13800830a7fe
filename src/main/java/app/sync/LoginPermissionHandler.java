/*
 * Handles the phone-state permission result for the login activity: a grant starts the login on
 * the owning activity, while a denial shows a long, centered toast saying the operation was
 * aborted.
 */
package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class LoginPermissionHandler extends PermissionResultHandler {

    private MsisdnLoginActivity owner;

    LoginPermissionHandler(MsisdnLoginActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onPhoneStatePermissionResult(boolean result) {
            // The base class handles the result before either branch here runs.
            super.onPhoneStatePermissionResult(result);
            if (result) {
                MsisdnLoginActivity.login(owner);
            } else {
                Toast toast = Toast.makeText(owner, owner.getString(R.string.operation_aborted_permission_denied), Toast.LENGTH_LONG);
               
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

    }
}
