/*
 * Fetches remote settings from the UpdateNotifier singleton on an AsyncTask worker thread and
 * keeps the response in a field. Once the background step ends, it reports that response to the
 * HttpCallback on the UI thread.
 */
package app.sync;

import android.content.ContextWrapper;
import android.os.AsyncTask;

public final class HttpRequestTask extends AsyncTask {
    private HttpCallback callback;
    private ContextWrapper context;
    private SsoResponse result;

    public HttpRequestTask(ContextWrapper appContext, HttpCallback callback) {
        this.context = appContext;
        this.callback = callback;
    }

    protected final void onPostExecute(Object voidResult) {
        // A missing result is reported as "-2" with flag 1; otherwise resultCode is sent with
        // flag 0.
        if (this.result == null) {
            this.callback.httpDone(666, "-2", 1);
        } else {
            this.callback.httpDone(666, String.valueOf(this.result.resultCode), 0);
        }

        super.onPostExecute(voidResult);
    }

    protected final Object doInBackground(Object... params) {
        // The response goes into a field rather than the return value; onPostExecute reads the
        // field and ignores the null passed to it.
        this.result = UpdateNotifier.getInstance().getRemoteSettings();
        return null;
    }
}
