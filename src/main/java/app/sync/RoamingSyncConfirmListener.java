package app.sync;

import android.content.DialogInterface;

/**
 * Dialog click listener for Yes to the roaming question: starts the sync.
 * 
 */
final class RoamingSyncConfirmListener implements DialogInterface.OnClickListener {
	private AutoSyncScreen activity;

	RoamingSyncConfirmListener(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.performSync();
	}
}
