/*
 * A dialog click handler that calls ProgressState.onConfirmed with the screen given at
 * construction, whichever button it is attached to.
 */
package app.sync;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
    private ProgressState screen;

    ConfirmClickListener(ProgressState screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ProgressState.onConfirmed(screen);
    }

}
