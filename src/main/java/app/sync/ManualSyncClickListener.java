package app.sync;

import android.Manifest;
import android.view.View;

import com.cylevan.o3sis.ScreenMain;

/**
 * "Sync now" on the main screen: asks for READ_PHONE_STATE first; SyncPermissionHandler starts the
 * manual sync once it is granted.
 */
public final class ManualSyncClickListener implements View.OnClickListener {

	final ScreenMain activity;

	public ManualSyncClickListener(final ScreenMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		final int rationale = PermissionChecker.getRationaleState(activity, Manifest.permission.READ_PHONE_STATE);
		activity.requestPermissionWithRationale(Manifest.permission.READ_PHONE_STATE, rationale, new SyncPermissionHandler(this));
	}

}
