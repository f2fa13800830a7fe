/*
 * A click handler for RestoreActivity views: a click on the btn_restore view starts the restore
 * through RestoreActivity.startRestore, and clicks on any other view do nothing.
 */
package app.sync;

import android.view.View;

import com.mtn.savemycontacts.R;

final class RestoreButtonListener implements View.OnClickListener
{
    private RestoreActivity screen;

    RestoreButtonListener(RestoreActivity screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_restore:
            {
                RestoreActivity.startRestore(screen);
                break;
            }
        }
    }

}
