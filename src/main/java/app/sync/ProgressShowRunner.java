package app.sync;

/**
 * Runnable to display progress dialog.
 *
 */
final class ProgressShowRunner implements Runnable {
    /**
     * Owning auth result handler.
     */
    private AuthResultHandler owner;

    /**
     * Constructor to initialize instance and target activity.
     *
     * @param owner reference of auth result handler.
     */
    ProgressShowRunner(AuthResultHandler owner) {
        this.owner = owner;
    }

    /**
     * Display progress dialog in progress activity.
     */
    @Override
    public final void run() {
        // progressDialog stays null until a settings fetch creates one. In that case there is
        // nothing to show.
        if (null != owner.activity.progressDialog) {
            // Assumes the Application instance is an EncodingChecker. Any other type throws
            // ClassCastException.
            EncodingChecker ec = (EncodingChecker)owner.activity.getApplication();
            // Try to show progress dialog when app in foreground
            if (ec.isForeground()) {
                // An exception from show() is only logged, so the runnable never fails its thread.
                try {
                    owner.activity.progressDialog.show();
                }
                catch (Exception ex) {
                    AppLogger.writeTrace("Failed to display progress dialog");
                }
            }
        }
    }
}
