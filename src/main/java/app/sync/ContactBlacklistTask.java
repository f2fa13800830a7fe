/*
 * Fetches the contact account-group blacklist for the selected profile and passes the result to
 * BlacklistManager.handleBlacklistReply, with a fail reason of 0 or -1. The URL comes from the
 * profile value, and the request body is empty. When the global ContactAccountGroupBlacklist flag
 * is false, no request is made and a fixed built-in reply is passed with reason 0.
 */
package app.sync;

import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;

final class ContactBlacklistTask
	implements Runnable {

	private BlacklistManager owner;

	ContactBlacklistTask(BlacklistManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		String url = AppConfig.getProfileValue("ContactAccountGroupBlacklist", ProfileManager.getInstance(this.owner.context).getSelectedProfile(), "");
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		int blacklistFailReason = 0;

		if (AppConfig.getBoolean("ContactAccountGroupBlacklist", true)) {
			HttpHandler httpTransport = new OkHttpTransport(this.owner.context);
			IntHolder httpRetCode = new IntHolder();
			IntHolder responseLength = new IntHolder();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			// Posts the empty request stream. The status code and the body length come back
			// through the IntHolder objects.
			httpTransport.postAsyncEx(url,request.toByteArray(), request.size(), response, responseLength, httpRetCode, httpTransport.getDefaultHeader());
			// Any status other than 200 sets reason -1. The error is recorded as a restore error
			// when owner.forRestore is true, otherwise as a sync error with the retry count.
			if (httpRetCode.value != 200) {
				blacklistFailReason = -1;
				if (this.owner.forRestore) {
					AnalyticsTracker.getInstance(this.owner.context).recordRestoreError(httpRetCode.value, new String(response.toByteArray()));
				} else {
					AnalyticsTracker.getInstance(this.owner.context).recordSyncError(this.owner.retryCount, httpRetCode.value, new String(response.toByteArray()));
				}
			}
			// The url variable is reused to carry the response body. It stays null when the body
			// is empty, so the reply handler gets null.
			url = null;
			if (responseLength.value > 0) {
				url = response.toString();
			}
			try {
				request.close();
				response.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			BlacklistManager.handleBlacklistReply(this.owner, blacklistFailReason, url);
		} else {
			// With the check turned off, a fixed list is handed over as a successful reply.
			BlacklistManager.handleBlacklistReply(this.owner, 0, "VERSION: 0\r\nX-O3SIS-UNDEFINED@com.google\r\n@.*\\.sim");
		}
	}
}
