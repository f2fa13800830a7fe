/*
 * Dialog click listener that calls startOperation on the held RestoreActivity for any click,
 * whichever dialog or button raised it.
 */
package app.sync;

import android.content.DialogInterface;

final class RestoreRoamingConfirmListener implements DialogInterface.OnClickListener
{
    private RestoreActivity screen;

    RestoreRoamingConfirmListener(RestoreActivity screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        screen.startOperation();
    }

}
