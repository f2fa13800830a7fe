/*
 * Dialog click listener bound to the restore activity; a click runs no code of its own.
 */
package app.sync;

import android.content.DialogInterface;

final class RestoreLowBatteryDeclinedListener implements android.content.DialogInterface.OnClickListener {

	private RestoreActivity activity;

	RestoreLowBatteryDeclinedListener(RestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
