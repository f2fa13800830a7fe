package app.sync;

import android.os.AsyncTask;

public final class ServerCheckTask extends AsyncTask {

	private final HttpCallback callback;
    private final boolean forceCheck;
    private SsoResponse response;

	public ServerCheckTask(boolean forceServerCheck, HttpCallback callback) {
		this.forceCheck = forceServerCheck;
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Runs off the UI thread. The response is kept in a field for onPostExecute.
		response = UpdateNotifier.getInstance()
				.executeAuthenticationFlow(forceCheck);

		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The code is always 666. A null response reports "-2" with flag 1; otherwise resultCode
		// is sent as text with flag 0.
		if (response == null) {
			callback.httpDone(666, "-2", 1);
		} else {
			callback.httpDone(666, String.valueOf(response.resultCode), 0);
		}
		super.onPostExecute(result);
	}
}
