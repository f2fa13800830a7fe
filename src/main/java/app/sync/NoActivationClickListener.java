/*
 * A dialog button handler for the case where no activation is needed: it writes a trace line and
 * finishes the waiting screen held by the given AuthWaitingHandler.
 */
package app.sync;

import android.content.DialogInterface;

final class NoActivationClickListener implements DialogInterface.OnClickListener
{
    private AuthWaitingHandler activity;

    NoActivationClickListener(AuthWaitingHandler activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AppLogger.writeTrace("No activation required. Finishing activity");
        activity.waiting.finish();
    }
}
