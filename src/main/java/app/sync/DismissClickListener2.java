package app.sync;

import android.content.DialogInterface;

/**
 * Clears the create-auth requirement, then closes the dialog, whatever button was pressed.
 */
final class DismissClickListener2 implements DialogInterface.OnClickListener {
	private MsisdnLoginActivity owner;
	
	DismissClickListener2(MsisdnLoginActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		SsoPreferences.setAuthRequiredForCreate(owner, false);
		dialog.dismiss();
	}
};
