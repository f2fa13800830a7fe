package app.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cylevan.core.models.SyncConfiguration;

/**
 * Represents the active state of the application.
 * Depending on the version code supplied, the state can transit to
 *   * Mandatory update requried
 *   * Optional update required.
 */
public final class  ActiveState extends ApplicationStateTemplate {

	public ActiveState(final UpdateNotifier owner) {
		super(owner);
	}

	/**
	 * If mandatory update code is greater than 12, transist to Mandatory state.
	 * Other wise if the optional update code is greater than 12, transit to Optiotnal State
	 */
	@Override
	public final void promptUpdate(final Context context, final int mandoVersionCode, final int optionalVersionCode) {
		AppLogger.writeTrace("Update ActiveState ");
		// Both version codes are stored before the state is chosen.
		super.promptUpdate(context, mandoVersionCode, optionalVersionCode);
		// The mandatory check comes first, so it wins when both codes exceed 12. For example,
		// mandatory 13 and optional 20 lead to the mandatory state.
		if (mandoVersionCode > 12) {
			AppLogger.writeTrace("Mandatory update required. Updating state to Mandatory update");
			UpdateNotifier notifier = owner;
			MandatoryUpdateState mandatoryState = owner.mandatoryState;
			// The state is switched and the broadcast sent inside the same block, so receivers see
			// the new state.
			synchronized (notifier) {
				notifier.state = mandatoryState;
				LocalBroadcastManager.getInstance(notifier.config)
						.sendBroadcast(new Intent(UpdateNotifier.ACTION_STATE_UPDATED));
			}
		} else if (optionalVersionCode > 12) {
			AppLogger.writeTrace("Optional update required. Updating to optional update state");
			UpdateNotifier notifier = owner;
			OptionalUpdateState optionalState = owner.optionalState;
			synchronized (notifier) {
				notifier.state = optionalState;
				LocalBroadcastManager.getInstance(notifier.config)
						.sendBroadcast(new Intent(UpdateNotifier.ACTION_STATE_UPDATED));
			}
		}
	}

	/**
	 * Starts the Sync operation
	 */
	@Override
	public final void applySyncConfiguration(final SyncContext context, final SyncConfiguration syncConfiguration) {
		AppLogger.writeTrace("Application is in active state. Starting synchronisation");
		context.startSync(syncConfiguration);
	}
}
