/*
 * Ends the owner screen's sync flow with status 1100 when the contact permission request is
 * denied.
 */
package app.sync;

final class SyncStopListener extends PermissionResultHandler {
	private AutoSyncScreen owner;
	
	SyncStopListener(AutoSyncScreen owner) {
		this.owner=owner;
	}

	@Override
	public final void onContactPermissionResult(boolean result) {
		super.onContactPermissionResult(result);
		if (!result){
			AutoSyncScreen.setSyncStatus(1100);
			this.owner.finishSyncFlow();
 		}
		
	}
};
