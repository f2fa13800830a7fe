package app.sync;

import android.content.DialogInterface;

/**
 * Listener instance to handle reset click event.
 *
 */
final class ResetOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Owning progress state.
     */
    private ProgressState owner;

    /**
     * Constructor to initialize the owning progress state.
     *
     * @param owner reference of progress state.
     */
    ResetOnClickListener(ProgressState owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The current sync is reset before a new one is initialised. The button id is not checked.
        owner.resetSync();
        owner.initNewSync();
    }
}
