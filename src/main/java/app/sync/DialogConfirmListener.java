/*
 * On confirmation, sets auth-required-for-create in the SSO preferences for the login activity,
 * dismisses the dialog and then starts that activity's login.
 */
package app.sync;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
    private MsisdnLoginActivity owner;

    DialogConfirmListener(MsisdnLoginActivity msisdnLoginActivity) {
        this.owner = msisdnLoginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SsoPreferences.setAuthRequiredForCreate(this.owner, true);
        dialogInterface.dismiss();
        MsisdnLoginActivity.login(this.owner);
    }
}
