/*
 * Dismisses the progress dialog of the handler's activity when the dialog exists and is showing,
 * and only logs any exception thrown by the dismissal.
 */
package app.sync;

final class ProgressDismissTask implements Runnable {
    private AuthResultHandler host;

    ProgressDismissTask(AuthResultHandler authResultHandler) {
        this.host = authResultHandler;
    }

    @Override
    public final void run() {
        if (this.host.activity.progressDialog != null && this.host.activity.progressDialog.isShowing()) {
            try {
                this.host.activity.progressDialog.dismiss();
            } catch (Exception e) {
                AppLogger.writeTrace("Failed to dismiss progress dialog");
            }
        }
    }
}
