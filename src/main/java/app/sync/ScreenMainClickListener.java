/*
 * Dialog button listener that starts a manual sync from the given main screen for any button
 * clicked.
 */
package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenMain;

/**
 * ScreenMain click listener.
 * 
 */
public final class ScreenMainClickListener implements DialogInterface.OnClickListener {
	private ScreenMain screen;

	public ScreenMainClickListener(ScreenMain screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		ScreenMain.startManualSync(screen);
	}
}
