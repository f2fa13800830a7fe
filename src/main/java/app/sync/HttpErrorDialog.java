/*
 * Posted by AuthResultHandler for result codes it does not list, this shows an alert with the HTTP
 * loading error and an OK button wired to FinishActivityListener.
 */
package app.sync;

import android.app.AlertDialog;

import com.mtn.savemycontacts.R;

final class HttpErrorDialog implements Runnable
{
    final AuthResultHandler handler;

    HttpErrorDialog(AuthResultHandler handler)
    {
        super();

        this.handler = handler;
    }

    @Override
    public final void run()
    {
        // If building or showing the dialog throws, the exception is ignored and nothing is shown.
        try
        {
            AlertDialog d = new AlertDialog.Builder(handler.activity).setMessage(
                AppConfig.getResourceString(R.string.alert_http_loading_error)).setPositiveButton("OK",
                new FinishActivityListener(this)).create();
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
        catch (Exception ignored)
        {}
    }

}
