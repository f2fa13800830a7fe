/*
 * Dialog click listener for a denied roaming sync. It logs the abort, sets sync status 8 and ends
 * the owner's sync flow.
 */
package app.sync;

import android.content.DialogInterface;

final class RoamingDeniedListener implements DialogInterface.OnClickListener {
	private AutoSyncScreen owner;

	RoamingDeniedListener(AutoSyncScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick (DialogInterface dlgIf, int which) {
		AppLogger.writeTrace("ROAMING SYNC IS DENIED IN SETTINGS -> ABORT");
		AutoSyncScreen.setSyncStatus(8);
		owner.finishSyncFlow();
	}
}
