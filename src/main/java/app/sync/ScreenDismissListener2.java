package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenMain;

public final class ScreenDismissListener2 implements DialogInterface.OnClickListener {

	private ScreenMain screen;
	public ScreenDismissListener2(ScreenMain screen) {
        this.screen = screen;
	}

	/**
	 * Clicks do nothing here beyond the dialog's own button handling.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
