package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenMain;

/**
 * Cancel listener instance to handle cancel alert.
 *
 */
public final class MainCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Screen reference.
     */
    private ScreenMain screen;

    /**
     * Constructor to initialize screen reference.
     *
     * @param screen main screen to initialize.
     */
    public MainCancelListener(ScreenMain screen) {
        this.screen = screen;
    }

    /**
     * Remove update dialog when update alert is cancelled.
     *
     * @param dialog dialog to cancel.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch does not fire click listeners, so the update dialog
        // reference is cleared here instead.
        ScreenMain.clearUpdateDialog(screen);
    }
}
