package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class GeneralErrorRunnable implements Runnable
{
    private AuthResultHandler handler;

    GeneralErrorRunnable(AuthResultHandler handler)
    {
        super();

        this.handler = handler;
    }

    @Override
    public final void run()
    {
        Toast mToastToShow = Toast.makeText(handler.activity,
            AppConfig.getResourceString(R.string.sync_result_general_error), Toast.LENGTH_LONG);
        mToastToShow.setGravity(Gravity.CENTER, 0, 0);
        mToastToShow.show();
        handler.activity.finish();
    }

}
