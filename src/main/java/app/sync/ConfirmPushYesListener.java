/*
 * A yes-button handler that passes 2 and true to AnalyticsTracker.recordBinaryAuthResult, then
 * starts the background sync, which also closes the confirmation screen.
 */
package app.sync;

import android.content.DialogInterface;

final class ConfirmPushYesListener implements DialogInterface.OnClickListener
{
    private ConfirmServerPushScreen screen;

    ConfirmPushYesListener(ConfirmServerPushScreen screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.getInstance(screen).recordBinaryAuthResult(2,
            true);
        ConfirmServerPushScreen.startBackgroundSync(screen);
    }

}
