/*
 * Dialog click listener that keeps a reference to the main screen but takes no action when
 * clicked.
 */
package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenMain;

public final class LowBatteryDeclinedListener implements DialogInterface.OnClickListener {

	private ScreenMain screen;
	public LowBatteryDeclinedListener(ScreenMain screen) {
        this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
