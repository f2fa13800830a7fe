package app.sync;

import android.content.DialogInterface;

/**
 * Element to handle ok click of alert dialog.
 *
 */
final class FinishActivityListener implements DialogInterface.OnClickListener {
    /**
     * Error dialog reference.
     */
    private HttpErrorDialog owner;

    /**
     * Constructor to initialize instance.
     *
     * @param owner reference of http error dialog.
     */
    FinishActivityListener(HttpErrorDialog owner) {
        this.owner = owner;
    }

    /**
     * Handle ok click and finish target activity.
     *
     * @param dialog instance of dialog;
     * @param id     id of button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        owner.handler.activity.finish();
    }
}
