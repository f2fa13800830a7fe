/*
 * Blocks the app while a mandatory update is pending and decides when to leave that state.
 * promptUpdate lets the base class act first, then compares the new version codes against 12. A
 * mandatory code above 12 keeps this state. Otherwise an optional code above 12 moves the owner to
 * its optional state, and anything else moves it to its active state, in each case through
 * owner.setState.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.models.SyncConfiguration;

/**
 * In this state, all three SSO requests return an abort response with resultCode
 * 1000, and sync is rejected.
 */
public final class MandatoryUpdateState extends ApplicationStateTemplate {
	public MandatoryUpdateState(UpdateNotifier manager) {
		super(manager);
	}
	@Override
	public final SsoResponse retrieveRemoteSettings(EncodingChecker encodingChecker) {
		AppLogger.writeTrace("retrieveRemoteSettings: Mandatory update required, aborting request");
		SsoResponse response = new SsoResponse();
		response.exceptionMsisdn = "Mandatory update required. Aborting request";
		// 1000 is also the code passed to the fallback listener in applySyncConfiguration, so
		// every refusal from this state carries it.
		response.resultCode = 1000 ;
		return response;
	}
	
	@Override
	public final SsoResponse executeAuthenticationFlow(EncodingChecker encodingChecker) {
		AppLogger.writeTrace("executeAuthenticationFlow: Mandatory update required, aborting request");
		SsoResponse response = new SsoResponse();
		response.exceptionMsisdn = "Mandatory update required. Aborting request";
		response.resultCode = 1000 ;
		return response;
	}

	@Override
	public final boolean isMandatoryUpdateRequired() {
		return true;
	}
	
	@Override
	public final void applySyncConfiguration(SyncContext syncContext, SyncConfiguration configuration) {
		AppLogger.writeTrace("Mandatory update is required. Rejecting sync request");
		AndroidSyncThread.SyncProgressListener listener = configuration.getFallback();
		if (listener != null){
			listener.onSyncFinished(1000);
		}
	}
	@Override
	public final SsoResponse executeSeamlessAuthFlow(EncodingChecker encodingChecker) {
		AppLogger.writeTrace("executeSeamlessAuthFlow: Mandatory update required, aborting request");
		SsoResponse response = new SsoResponse();
		response.exceptionMsisdn = "Mandatory update required. Aborting request";
		response.resultCode = 1000 ;
		return response;
	}
	@Override
	public final void promptUpdate(Context appContext, int mandatoryVersion, int optionalVersion) {
		AppLogger.writeTrace("Updating state for mandatory update mandatoryCode:"+mandatoryVersion+" optionalCode:"+optionalVersion);
		super.promptUpdate(appContext, mandatoryVersion, optionalVersion);
		// A version code of 12 or less is not treated as an update: mandatory 12 with optional 13
		// gives the optional state, and mandatory 13 stays here.
		if (mandatoryVersion <= 12) {
			if (optionalVersion > 12) {
				AppLogger.writeTrace("Optional update detected. Changing state MandatoryUpdate -> Optional Update");
				owner.setState(owner.optionalState);
			} else {
				AppLogger.writeTrace("No update required. Changing state: MandatoryUpdate -> Active state");
				owner.setState(owner.activeState);
			}
		} 
	}
}
