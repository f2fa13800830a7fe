/*
 * Dialog button listener that, for any button clicked, asks the system for READ_PHONE_STATE on
 * behalf of the terms screen; the answer reaches that activity's permission result callback under
 * request code 70.
 */
package app.sync;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Click listener that requests the phone state permission.
 */
public final class PhonePermissionListener implements DialogInterface.OnClickListener {
    private TermsAndConditionsActivity activity;

    PhonePermissionListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                70);
    }
}
