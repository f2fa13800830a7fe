package app.sync;

import android.content.DialogInterface;

/**
 * Listener that dismisses the dialog on click.
 *
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Screen activity reference.
     */
    private BaseActivity activity;

    /**
     * Constructor to initialize screen activity reference.
     *
     * @param activity owning activity.
     */
    DismissOnClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Close alert dialog when button clicked.
     *
     * @param dialog dialog to close.
     * @param id     id of button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Only the clicked dialog is closed; the activity stays open.
        dialog.dismiss();
    }
}
