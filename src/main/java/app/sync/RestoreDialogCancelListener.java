package app.sync;

import android.content.DialogInterface;

final class RestoreDialogCancelListener implements DialogInterface.OnClickListener
{
    private RestoreActivity screen;

    RestoreDialogCancelListener(RestoreActivity screen)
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
