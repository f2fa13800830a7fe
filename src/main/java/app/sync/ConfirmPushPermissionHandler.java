/*
 * Reacts to the answer to the phone state permission request for a BaseActivity. After the
 * parent's handling, a denial shows a centred long toast saying the operation was aborted, and a
 * grant calls BaseActivity.onPermissionGranted.
 */
package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class ConfirmPushPermissionHandler extends PermissionResultHandler
{
    private BaseActivity screen;

    ConfirmPushPermissionHandler(BaseActivity screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onPhoneStatePermissionResult(boolean granted)
    {
        // The parent runs first for both outcomes.
        super.onPhoneStatePermissionResult(granted);

        if (!granted)
        {
            Toast mToastToShow = Toast.makeText(screen,
                screen.getString(R.string.operation_aborted_permission_denied),
                Toast.LENGTH_LONG);
            mToastToShow.setGravity(Gravity.CENTER, 0, 0);
            mToastToShow.show();
        }
        else
        {
            BaseActivity.onPermissionGranted(screen);
        }
    }
}
