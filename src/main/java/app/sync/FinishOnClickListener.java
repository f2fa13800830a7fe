package app.sync;

import android.content.DialogInterface;

/**
 * Listener instance for confirm server push screen to handle on click.
 *
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Activity reference.
     */
    private ConfirmServerPushScreen activity;

    /**
     * Constructor to initialize activity reference.
     *
     * @param activity reference of confirm server push screen.
     */
    FinishOnClickListener(ConfirmServerPushScreen activity) {
        this.activity = activity;
    }

    /**
     * Finish confirm server push activity on click.
     *
     * @param dialog dialog on which ok is pressed.
     * @param id     id of button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The button id is ignored: every button bound to this listener closes the whole screen.
        // AlertDialog dismisses itself after the click.
        activity.finish();
    }
}
