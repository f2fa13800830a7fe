/*
 * Retrieves sync settings from the SSO manager using the session ID stored in the selected
 * profile. isSsoAvailable adds a non-blank SID to the base checks. requestSsoSettings builds the
 * POST body from a version, the common parameters and the SID. requestAuthSettings then appends
 * the API id, an optional analytics id and a final separator before posting. The parsed result
 * code decides which analytics event is recorded.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.util.Hashtable;

import javax.net.ssl.SSLException;

public final class SidSettingsHandler extends SsoSettingsClient {
	
	
	public SidSettingsHandler(/* IN */final Context context) {
		super(context, "SyncSettingsRetrieveSidHandler");
	}
	
	
	/**
	 * Override SSO availability method
	 */
	@Override
	protected final boolean isSsoAvailable() {
		
		final SyncProfile syncProfile = ProfileManager.getInstance(context).getSelectedProfile();
		final String currentSid = syncProfile.getSSOSessionID(context);
		
		// A SID made only of spaces counts as missing, because it is trimmed before the length
		// test.
		return super.isSsoAvailable() && (currentSid != null) && (currentSid.trim().length() > 0);
	}

	
	/**
	 * Implement settings request using SID.
	 */
	@Override
	protected final SsoResponse requestSsoSettings() {
		
		// Record that the auth process has started
		AnalyticsTracker.getInstance(context).recordAuthStart(1);
		
		final SyncProfile syncProfile = ProfileManager.getInstance(context).getSelectedProfile();
		final String currentSid = syncProfile.getSSOSessionID(context);
		
		AppLogger.writeTrace("SyncSettingsHandler:: SID available => request settings using SID");
				
		final StringBuffer postParameters = new StringBuffer();
		postParameters.append("Version").append(keyValueSeparator).append("3");
		postParameters.append(buildCommonParams());
		// Each pair is key, keyValueSeparator, value, with paramSeparator before it.
		// requestAuthSettings appends its parameters to this same buffer.
		postParameters.append(paramSeparator).append("SID").append(keyValueSeparator).append(currentSid);
		
		// Rewrites the inherited field, so later readers of ssoManagerUrl see the value with the
		// path added.
		ssoManagerUrl = withSsoManagerPath(ssoManagerUrl);
		final IntHolder code = new IntHolder();
		final String rawResponseString = requestAuthSettings(ssoManagerUrl, postParameters, code);
		
		// code is filled by the HTTP post and supplies the status recorded when the result code is
		// neither 0 nor 1.
		final SsoResponse ssoResponse = super.parseSettingsResponse(rawResponseString, true);
		
		// resultCode 0 counts as success and returns the first parse. 1 is recorded as failure
		// with the response's exceptionMsisdn. Any other value is recorded with the HTTP code and raw
		// response.
		if (ssoResponse.resultCode == 0) {
			
			AnalyticsTracker.getInstance(context).recordAuthSuccess(1);
			return ssoResponse;
		}
		else if (ssoResponse.resultCode == 1) {
			
			AnalyticsTracker.getInstance(context).recordAuthFailure(
				1, false, 
				ssoResponse.resultCode, ssoResponse.exceptionMsisdn); 
			
		}
		else {
			AnalyticsTracker.getInstance(context).recordAuthFailure(1, true,
					code.value, rawResponseString);	
		}	
		// For every result code other than 0, the caller gets a fresh parse of the same raw
		// response string.
		return super.parseSettingsResponse(rawResponseString, true);
	}
	
	
	/**
	 * Implement SSO request
	 * 
	 * @return SSO manager response
	 */
	@Override
	protected final String requestAuthSettings(final String ssoManagerUrl, final StringBuffer postParameters,
			// OUT
			final IntHolder code) {
		
		// Stays null when the post throws, and that null is what the method returns.
		String responseString = null;
		
		postParameters.append(paramSeparator).append("APIID").append(keyValueSeparator).append("AUTH-SETTINGS-RETRIEVE");
		
		// MobileAppID is sent only when analytics is enabled and its CID is non-empty.
		if (AnalyticsTracker.getInstance(context) != null && 
			AnalyticsTracker.getInstance(context).isEnable() && 
			(AnalyticsTracker.CID != null && AnalyticsTracker.CID.length()>0)) {
			postParameters.append(paramSeparator).append("MobileAppID").append(keyValueSeparator).append(AnalyticsTracker.CID);
		}
	
		// Append the last separator
		postParameters.append(paramSeparator);
		
		if (EncodingChecker.isDebuggable()) {
			AppLogger.writeTrace("SyncSettingsHandler POST data NOT Encoded: "+postParameters.toString());
		}
		
		try {
			final String baseUrl = withSsoManagerPath(ssoManagerUrl);
			final Hashtable httpHeaders = new Hashtable();
			// Posted with an empty header table. The HTTP status comes back through code.
			responseString = super.postSettingsRequest(baseUrl, postParameters, httpHeaders, code);
		} 
		catch (final IOException e) {
			AppLogger.writeTrace("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);
			// SSLException is an IOException, so it lands here and is also passed to the SSL error
			// handler with the Wi-Fi and roaming state.
			if (e instanceof SSLException) {
				final SslErrorHandler sslErrorHandler = SslErrorHandler.getInstance(context, this);
				sslErrorHandler.handleSslError((SSLException)e, wifiConnected, roaming);
			}
			
			if ((code.value != -1) && (code.value != 200)) {
				AnalyticsTracker.getInstance(context);
			}
		}
		catch (final Exception e) {
			AppLogger.writeTrace("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);
			if ((code.value != -1) && (code.value != 200)) {
				AnalyticsTracker.getInstance(context);
			}
		}
		AppLogger.writeTrace("RETURNING RESPONSE CONTENT: "+responseString);
		
		return responseString;
	}
}
