/*
 * Click handler for a TermsAndConditionsActivity button. Without READ_PHONE_STATE it asks for that
 * permission through the activity's static helper; once the permission is granted, a click goes
 * straight to onTermsAccepted.
 */
package app.sync;

import android.Manifest;
import android.view.View;

final class PhonePermissionClickListener implements View.OnClickListener {
     private TermsAndConditionsActivity activity;

     PhonePermissionClickListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
     }

    public final void onClick(View view) {
        if (!PermissionChecker.hasPermission(this.activity, Manifest.permission.READ_PHONE_STATE)) {
            TermsAndConditionsActivity.requestPhoneStatePermission(this.activity);
        } else {
            this.activity.onTermsAccepted();
        }
    }
}
