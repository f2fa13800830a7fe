package app.sync;

import android.content.DialogInterface;
import android.content.Intent;

import com.cylevan.o3sis.ScreenMain;

/**
 * Finish and restart listener.
 * 
 */
final class FinishAndRestartListener implements DialogInterface.OnClickListener {
	private AutoSyncScreen activity;

	FinishAndRestartListener(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		/* Finish this screen */
		activity.finish();

		/* Start the main screen again */
		Intent intent = new Intent(activity, ScreenMain.class);
		activity.startActivity(intent);
	}
}
