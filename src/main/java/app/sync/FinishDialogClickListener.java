package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenAuthWaiting;

/**
 * Click listener to finish dialog.
 *
 */
public final class FinishDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Auth waiting reference 'holder'.
     */
    private ScreenAuthWaiting.AccountActivationCallback holder;

    /**
     * Constructor to initialize auth waiting holder.
     *
     * @param holder auth waiting holder.
     */
    public FinishDialogClickListener(ScreenAuthWaiting.AccountActivationCallback holder) {
        this.holder = holder;
    }

    /**
     * Finish screen when ok clicked.
     *
     * @param dialog dialog that should be closed.
     * @param id     id of button clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Finishes the screen the activation callback belongs to. The button id is ignored, so
        // every button bound here closes it.
        holder.screen.finish();
    }
}
