package app.sync;

import android.content.DialogInterface;

final class FinishOnClickListener2 implements DialogInterface.OnClickListener
{
    private RestoreActivity screen;

    FinishOnClickListener2(RestoreActivity screen)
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
