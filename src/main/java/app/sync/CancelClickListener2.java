package app.sync;

import android.content.DialogInterface;

/**
 * Dialog click listener that cancels the sync.
 * 
 */
final class CancelClickListener2 implements DialogInterface.OnClickListener {
	private AutoSyncScreen activity;

	CancelClickListener2(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Cancels the running sync on any button.
		AutoSyncScreen.cancelSync(activity);
	}
}
