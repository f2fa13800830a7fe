package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.o3sis.ScreenMain;

/**
* This class acts as a callback to our permission activity
* when the permission request has been answered by the user.
*/
final class SyncPermissionHandler extends PermissionResultHandler
{
    private ManualSyncClickListener screen;

    SyncPermissionHandler(ManualSyncClickListener activity)
    {
        super();

        this.screen = activity;
    }

    @Override
    public final void onPhoneStatePermissionResult(boolean granted)
    {
        super.onPhoneStatePermissionResult(granted);

        if (granted)
        {
            // re-trigger manual sync
            ScreenMain.triggerManualSync(screen.activity);
        }
        else
        {
            Toast mToastToShow = Toast.makeText(screen.activity,
                screen.activity.getString(R.string.operation_aborted_permission_denied),
                Toast.LENGTH_LONG);
            mToastToShow.setGravity(Gravity.CENTER, 0, 0);
            mToastToShow.show();
        }
    }
}
