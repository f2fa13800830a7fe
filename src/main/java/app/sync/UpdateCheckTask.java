/*
 * Runs an UpdateChecker built from the given EncodingChecker on an AsyncTask worker thread; the
 * task returns null and handles no result.
 */
package app.sync;

import android.os.AsyncTask;

public final class UpdateCheckTask extends AsyncTask {
    private final EncodingChecker job;

    protected final Object doInBackground(Object[] params) {
        return this.runJob();
    }

    public UpdateCheckTask(EncodingChecker job) {
        this.job = job;
    }

    private Void runJob() {
        new UpdateChecker(this.job).checkForUpdate();
        return null;
    }
}
