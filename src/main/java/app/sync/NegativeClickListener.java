package app.sync;

import android.content.DialogInterface;

/**
 * Dialog button handler that passes false to PermissionDialogActivity.respond for its owning
 * activity; the dialog and the button index are ignored.
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {

	private PermissionDialogActivity owner;
	
	NegativeClickListener(PermissionDialogActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		PermissionDialogActivity.respond(owner, false);
	}
};
