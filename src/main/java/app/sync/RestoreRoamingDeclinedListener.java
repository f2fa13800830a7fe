/*
 * Dialog click listener that finishes the held RestoreActivity on any click, closing the screen
 * whichever dialog or button raised it.
 */
package app.sync;

import android.content.DialogInterface;

final class RestoreRoamingDeclinedListener implements DialogInterface.OnClickListener
{
    private RestoreActivity screen;

    RestoreRoamingDeclinedListener(RestoreActivity screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        screen.finish();
    }

}
