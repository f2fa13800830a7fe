package app.sync;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Success callback for a Play services task; it only writes a trace line and ignores the result
 * object.
 */
final class SmsRetrieverSuccessListener implements OnSuccessListener {
	private SsoSettingsClient owner;

	SmsRetrieverSuccessListener(SsoSettingsClient owner) {
		this.owner = owner;
	}

	@Override
	public final void onSuccess(Object object) {
		//successful, only log it
		AppLogger.writeTrace("sms retriever api: Success");
	}
	
};
