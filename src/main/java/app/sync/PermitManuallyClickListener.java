package app.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's page of the system settings, where a permission denied for good can be granted.
 */
final class PermitManuallyClickListener implements DialogInterface.OnClickListener
{
    private Activity owner;

    PermitManuallyClickListener(Activity activity)
    {
        super();

        this.owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int ignored)
    {
        dialog.dismiss();

        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", owner.getPackageName(), null));
        owner.startActivity(i);
    }

}
