package app.sync;

import android.content.DialogInterface;

/**
 * Dialog button handler that turns off the auth-required-for-create preference for its owning
 * activity and then dismisses the dialog.
 */
final class ReLoginClickListener implements DialogInterface.OnClickListener {
	private MsisdnLoginActivity owner;
	
	ReLoginClickListener(MsisdnLoginActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		SsoPreferences.setAuthRequiredForCreate(owner, false);
		dialog.dismiss();
	}
};
