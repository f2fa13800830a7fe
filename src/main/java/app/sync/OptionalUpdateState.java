/*
 * A state for a pending optional update: it reports an upgrade as available but still starts sync.
 * promptUpdate moves the owner to the mandatory state when the mandatory code exceeds 12, or to
 * the active state when the optional code is 12 or less.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.models.SyncConfiguration;

public final class OptionalUpdateState extends ApplicationStateTemplate {
	 public OptionalUpdateState(UpdateNotifier manager) {
		super(manager);
	}
	@Override
	public final boolean isUpgradeRequired() {
		return true;
	}
	@Override
	public final void promptUpdate(Context appContext, int mandatoryVersion, int optionalVersion) {
		AppLogger.writeTrace("Update Optional update required state");
		super.promptUpdate(appContext, mandatoryVersion, optionalVersion);
		// Mandatory is checked first, so codes 13 and 13 give the mandatory state.
		if (mandatoryVersion > 12) {
			AppLogger.writeTrace("Mandatory update version detected. Changing state: Optional update -> Mandatory Update");
			owner.setState(owner.mandatoryState);
		} else if (optionalVersion <= 12 ) {
			AppLogger.writeTrace("No optional update required. Changing state: Optional update -> Active state");
			owner.setState(owner.activeState);
		} 
	}
	@Override
	public final void applySyncConfiguration(SyncContext syncContext, SyncConfiguration configuration) {
		AppLogger.writeTrace("Application is in optional update state. Starting synchronisation");
		syncContext.startSync(configuration);
	}
}
