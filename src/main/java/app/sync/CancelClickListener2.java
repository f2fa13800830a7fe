package app.sync;

import android.content.DialogInterface;

/**
 * Dialog click listener for Yes to the roaming question: starts the sync.
 * 
 */
final class CancelClickListener2 implements DialogInterface.OnClickListener {
	private AutoSyncScreen activity;

	CancelClickListener2(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.performSync();
	}
}
