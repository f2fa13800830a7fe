package app.sync;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.mtn.savemycontacts.R;
import com.cylevan.o3sis.ScreenAuthWaiting;

/**
 * Handler that continues account activation or displays the result dialog.
 */
public final class AuthWaitingHandler extends Handler {
    /**
     * Auth waiting activity reference.
     */
    final ScreenAuthWaiting waiting;

    /**
     * Constructor to initialize auth waiting reference.
     *
     * @param waiting auth waiting reference to initialize.
     */
    public AuthWaitingHandler(ScreenAuthWaiting waiting) {
        super();

        this.waiting = waiting;
    }

    /**
     * Handle auth wait message and perform appropriate actions.
     *
     * @param msg received message.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Return if waiting activity is finishing
        if (waiting.isFinishing()) {
            return;
        }

        // Every message takes the same path. The contents of msg are never read.
        if(SsoPreferences.isAuthRequiredForActivation(waiting)) {
            // The callback is an inner instance bound to this screen, so activation continues on
            // the same activity.
            waiting.executeAuthenticationFlow(waiting.new AccountActivationCallback((byte) 0), AppConfig.getResourceString(R.string.auth_account_activating));
        } else {
            AlertDialog alert = new AlertDialog.Builder(waiting)
                    .setMessage(AppConfig.getResourceString(R.string.account_sid_decrypt_success_message))
                    .setPositiveButton(AppConfig.getResourceString(R.string.btn_ok),
                            new NoActivationClickListener(this))
                    .create();
            // The dialog cannot be cancelled with back, so leaving it always goes through the OK
            // button's NoActivationClickListener.
            alert.setCancelable(false);
            waiting.showAlertDialog(alert);
        }
    }
}
