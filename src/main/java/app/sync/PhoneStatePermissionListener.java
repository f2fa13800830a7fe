/*
 * Click handler that asks the main screen to request READ_PHONE_STATE, passing the permission's
 * current rationale state and a restore handler that wraps this listener.
 */
package app.sync;

import android.Manifest;
import android.view.View;

import com.cylevan.o3sis.ScreenMain;

public final class PhoneStatePermissionListener implements View.OnClickListener {

	final ScreenMain screen;
	
	public PhoneStatePermissionListener(final ScreenMain screen) {
		this.screen = screen;
	}
	@Override
	public final void onClick(View v) {
		final int rationale = PermissionChecker.getRationaleState(screen, Manifest.permission.READ_PHONE_STATE);
		screen.requestPermissionWithRationale(Manifest.permission.READ_PHONE_STATE, rationale, new RestorePermissionHandler(this));	
	}

}
