package app.sync;

import android.content.DialogInterface;

/**
 * Ties cancelling a dialog to cancelling the sync of the owning AutoSyncScreen.
 */
final class CancelListener implements DialogInterface.OnCancelListener {

	private AutoSyncScreen owner;

	CancelListener(AutoSyncScreen owner) {
		this.owner = owner;
	}

	/**
	 * The listener upon which user performs a cancel will result calling {@link AutoSyncScreen#cancelSync(AutoSyncScreen)}
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		AutoSyncScreen.cancelSync(owner);
	}
}
