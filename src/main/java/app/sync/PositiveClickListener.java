package app.sync;

import android.content.DialogInterface;

/**
 * Dialog button handler that passes true to PermissionDialogActivity.respond for its owning
 * activity; the dialog and the button index are ignored.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
	private PermissionDialogActivity owner;
	
	PositiveClickListener(PermissionDialogActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		PermissionDialogActivity.respond(owner, true);
	}
};
