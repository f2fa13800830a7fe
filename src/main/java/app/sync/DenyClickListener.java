/*
 * Dialog click handler that treats any button as a refusal. It forwards the stored request code to
 * the owner's permission result handler with a single PERMISSION_DENIED entry.
 */
package app.sync;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

public final class DenyClickListener implements DialogInterface.OnClickListener
{

    private BaseActivity owner;
    private int requestCode;
    
    DenyClickListener(BaseActivity baseactivity, int requestCode)
    {
        owner = baseactivity;
        this.requestCode = requestCode;
    }
    
    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.onRequestPermissionsResult(requestCode, new int[]{PackageManager.PERMISSION_DENIED});
    }
}
