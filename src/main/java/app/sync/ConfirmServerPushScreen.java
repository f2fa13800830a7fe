package app.sync;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.mtn.savemycontacts.R;

/**
 * Asks the user to confirm a sync after the remote data has changed.
 * This is an UI blocker. You must make a decision here
 */
public class ConfirmServerPushScreen extends BaseActivity
{
    static void startBackgroundSync(ConfirmServerPushScreen screen)
    {
        AppLogger.writeTrace("BACKGROUND SYNC STARTED BY ConfirmServerPushScreen");

        Intent mSyncIntent = new Intent(screen, SyncService.class);
        mSyncIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        mSyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mSyncIntent.putExtra("isSas", false);
        screen.startService(mSyncIntent);

        // Quit this dialog
        screen.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        handled = false;
        
        super.onCreate(savedInstanceState);
        
        AlertDialog d = new AlertDialog.Builder(this).setMessage(
            AppConfig.getResourceString(R.string.conf_remote_data_changed))
            .setPositiveButton(AppConfig.getResourceString(R.string.btn_yes),
            new ConfirmPushYesListener(this)).setNegativeButton(
                AppConfig.getResourceString(R.string.btn_no),
                new FinishOnClickListener(this)).create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }
}
