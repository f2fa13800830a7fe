/*
 * On a calendar permission result, runs the base handling; a denial then sets sync status 1100 and
 * ends the owner's sync flow.
 */
package app.sync;

final class PermissionRequestHandler extends PermissionResultHandler {

    private AutoSyncScreen owner;

	PermissionRequestHandler(AutoSyncScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void onCalendarPermissionResult(boolean permissionGranted) {
		super.onCalendarPermissionResult(permissionGranted);
		if (!permissionGranted) {
			AutoSyncScreen.setSyncStatus(1100);
			this.owner.finishSyncFlow();
		}
	}
}
