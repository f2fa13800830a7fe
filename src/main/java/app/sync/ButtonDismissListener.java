/*
 * Dialog click handler that closes the owning AutoSyncScreen whichever button was pressed, since
 * the button index is ignored.
 */
package app.sync;

import android.content.DialogInterface;

final class ButtonDismissListener implements DialogInterface.OnClickListener
{
    private AutoSyncScreen owner = null;

    ButtonDismissListener(AutoSyncScreen owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        owner.finish();
    }
}
