/*
 * Handles the outcome of the remote settings request for a ProgressActivity. run fetches the
 * response, dismisses the progress dialog and picks a UI action by result code, posting each
 * action with runOnUiThread. Codes 1, 3 and 10 first run the authentication flow, which overwrites
 * the shared result field, and then dispatch again on the new code. The helper runnables receive
 * this handler and reach the screen through its activity field.
 */
package app.sync;

import android.content.Intent;

import com.cylevan.o3sis.ScreenMain;

final class AuthResultHandler implements Runnable
{
    /**
     * Package-visible because the posted helpers, such as ConnectionErrorRunnable and
     * HttpErrorDialog, read the screen through the handler they are given.
     */
    final ProgressActivity activity;

    private SsoResponse result;

    AuthResultHandler(ProgressActivity activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The first dispatch reads this response: for example, -2 ends in the connection error
        // toast, and 0 posts SyncStartRunner.
        result = UpdateNotifier.getInstance().getRemoteSettings();

        activity.progressDialog.dismiss();

        switch (result.resultCode)
        {
            case -2:
            {
                activity.runOnUiThread(new ConnectionErrorRunnable(this));
                return;
            }
            case -1:
            {
                activity.runOnUiThread(new GeneralErrorRunnable(this));
                return;
            }
            case 0:
            {
                activity.runOnUiThread(new SyncStartRunner(this));
                return;
            }
            case 1:
            case 3:
            case 10:
            {
                // Run the authentication flow, then handle its result
                activity.onOperationFailed();
                // The progress indicator is posted before the authentication call and dismissed
                // after it returns, so it stays up while the call runs.
                activity.runOnUiThread(new ProgressShowRunner(this));

                // Replaces the first response, so the inner switch sees the authentication outcome
                // rather than the settings one.
                result = UpdateNotifier.getInstance().executeAuthenticationFlow(false);

                activity.runOnUiThread(new ProgressDismissTask(this));

                switch (result.resultCode)
                {
                    case -2:
                    {
                        activity.runOnUiThread(new ConnectionErrorRunnable(this));
                        return;
                    }
                    case -1:
                    {
                        activity.runOnUiThread(new GeneralErrorRunnable(this));
                        return;
                    }
                    case 0:
                    {
                        // Unlike the first dispatch, a 0 here posts nothing and run simply ends.
                        return;
                    }
                    case 1:
                    {
                        String msisdn = SsoPreferences.getMsisdn(activity, null);
                        // The number is read with a null default, and the toast only appears when
                        // credentials are stored; the login screen opens either way.
                        if(DefaultSyncProfile.hasCredentials(activity))
                        {
                            activity.runOnUiThread(new ToastRunner(this, msisdn));
                        }

                        Intent intent = new Intent(activity, MsisdnLoginActivity.class);
                        intent.setAction("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_GENERIC_AUTH_ERROR_DIALOG");
                        // Both inner error codes open MsisdnLoginActivity with request code 10;
                        // the action string selects the generic dialog for code 1 and the plain
                        // auth error dialog for code 10.
                        activity.startActivityForResult(intent, 10);
                        return;
                    }
                    case 10:
                    {
                        Intent mIntent = new Intent(activity, MsisdnLoginActivity.class);
                        mIntent.setAction("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_AUTH_ERROR_DIALOG");
                        activity.startActivityForResult(mIntent, 10);
                        return;
                    }
                    case 1000:
                    {
                        activity.runOnUiThread(mandatoryUpdate);
                        return;
                    }
                    default:
                    {
                        activity.runOnUiThread(new HttpErrorDialog(this));
                        return;
                    }
                }
            }
            case 1000:
            {
                // Mandatory update: the screen ends with the update message and its download link
                activity.runOnUiThread(mandatoryUpdate);
                return;
            }
            default:
            {
                // Any code not listed, such as 2 or 500, lands here and shows the HTTP error
                // dialog.
                activity.runOnUiThread(new HttpErrorDialog(this));

                return;
            }
        }
    }

    /** Shows the mandatory update message on the screen, which ends once it is answered. */
    private final Runnable mandatoryUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            activity.showMandatoryUpdateDialog();
        }
    };

    private void openMainScreen()
    {
        Intent i2 = new Intent(activity, ScreenMain.class);
        i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i2);
        activity.finish();
    }
}
