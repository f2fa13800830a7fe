package com.welrotec.cnslibrary.authenticate;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Posts a SAML assertion to the media server and keeps the cookies from a 302 reply in
 * SessionManager. Logout sends those cookies back.
 */
public class MediaServerAuthenticate extends BaseCnsEndpoint {

	/** Parameter seperator string */
	private static String paramSeparator = "&";
	/** Parameter name value seperator **/
	private static String paramNameValueSeparator = "=";

	private SAMLAssertionResponse samlResponse = null;
	private String samlConsumerUrl = null;
	/**
	 * Set by each authentication: 0 on a 302, 3 on a 403, and 1 on any other reply or a null
	 * response.
	 */
	private int samlAuthenticationStatus = 1;
	private String locationUrl = null;

	
	/**
	 * @param inContext : Caller context object
	 * @param inBaseRequestURL : Request URL
	 * @param samlConsumer : SAML consumer URL used when the assertion carries no URL
	 */
	public MediaServerAuthenticate(Context inContext, String inBaseRequestURL,
			String samlConsumer) {
		super(inContext, inBaseRequestURL);

		samlConsumerUrl = samlConsumer;
	}

	/**
	 * Posts the SAML assertion to the media server.
	 * @param inSamlAssertion : SAML assertion to send
	 * @return authentication status code
	 */
	public int authenticateWithCnS(SAMLAssertionResponse inSamlAssertion) {

		Log.debug("authenticateWithCnS method called");

		// Must be set before createRequest, because createAuthenticateWithCnsRequest reads it for
		// the URL.
		samlResponse = inSamlAssertion;

		Request lRequest = createRequest(RequestType.AUTHENTICATE_WITH_CNS);

		StringBuffer postdata = new StringBuffer();

		try {

			// Form body SAMLResponse=<encoded>&RelayState=<encoded>, matching the form-urlencoded
			// Content-Type set on the request.
			postdata.append("SAMLResponse")
					.append(paramNameValueSeparator)
					.append(URLEncoder.encode(inSamlAssertion.getSamlResponse(), "UTF-8"))
					.append(paramSeparator)
					.append("RelayState")
					.append(paramNameValueSeparator)
					.append(URLEncoder.encode("https://media.example/api/2/files/filter?picture=true", "UTF-8"));

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not reached in practice.
			e.printStackTrace();
		}

		lRequest.setPostData(postdata.toString().getBytes());

		// Checked after the request is built but before it is sent. The flag is cleared and 9 is
		// returned without contacting the server.
		if (isCanceled()) {
			resetAbortFlag();
			return 9;
		}

		Log.debug("Authentication with CNS request sent");

		Response lResponse = processRequest(lRequest, true);

		handleResponse(lResponse, RequestType.AUTHENTICATE_WITH_CNS);

		// The same value has already gone to the listener through notifyStatus.
		return samlAuthenticationStatus;
	}

	/**
	 * Sends the logout request to the media server.
	 * @param inSamlLocationUrl : logout location URL
	 */
	public void dologoutWithCnS(String inSamlLocationUrl) {
		// Must be set before createRequest, because createLogoutWithCnsRequest reads it as the
		// URL.
		locationUrl = inSamlLocationUrl;

		try {
			Request lRequest = createRequest(RequestType.LOGOUT_WITH_CNS);

			Log.debug("Logout CNS request sent");
			Response lResponse = processRequest(lRequest, true);

			handleResponse(lResponse, RequestType.LOGOUT_WITH_CNS);
		} catch (Exception e) {
			// Any exception here is printed and swallowed, so the listener may never receive
			// logOutWithCnSDone.
			e.printStackTrace();
		}
	}

	@Override
	public Request createEndPointRequest(RequestType inRequestType) {
		Request lRequest = null;

		// Any other request type yields a null request.
		switch (inRequestType) {
		case AUTHENTICATE_WITH_CNS:
			lRequest = createAuthenticateWithCnsRequest();
			Log.debug("Setting Request Parameter for Authentication with CNS");

			break;

		case LOGOUT_WITH_CNS:
			lRequest = createLogoutWithCnsRequest();
			Log.debug("Setting Request Parameter for Logout CNS");

			break;
		default:
			break;

		}

		return lRequest;

	}

	/**
	 * Builds the form-encoded POST request for SAML authentication.
	 */
	private Request createAuthenticateWithCnsRequest() {
		Request lRequest = new Request();

		Map<String, String> header = new HashMap<String, String>();

		lRequest.setUrl(getUrlFromSamlResponse(samlResponse));
		lRequest.setMethodType("POST");
		header.put("Content-Type",
				"application/x-www-form-urlencoded");
		header.put("Accept", "*/*");

		lRequest.setHeaders(header);

		return lRequest;
	}

	/**
	 * Builds the logout GET request carrying the session cookies.
	 */
	private Request createLogoutWithCnsRequest() {
		Request lRequest = new Request();

		Map<String, String> header = new HashMap<String, String>();
		lRequest.setUrl(locationUrl);
		lRequest.setMethodType("GET");
		// Cookies kept from the last 302 reply, joined with ", ". After clearCookie this is an
		// empty string.
		header.put("Cookie", SessionManager.getInstance().getCookieHeader());

		lRequest.setHeaders(header);
		return lRequest;

	}

	/**
	 * Returns the assertion's URL, or the SAML consumer URL when it has none.
	 */
	private String getUrlFromSamlResponse(SAMLAssertionResponse inSamlResponse) {
		return (inSamlResponse.getUrl() != null) ? inSamlResponse.getUrl()
				: samlConsumerUrl;
	}

	@Override
	public RequestType handleResponse(Response inResponse,
			RequestType inRequestType) {
		RequestType nextRequestType = RequestType.NONE;
		switch (inRequestType) {
		case AUTHENTICATE_WITH_CNS:

			handleSamlConsumerResponse(inResponse);
			break;

		case LOGOUT_WITH_CNS:
			nextRequestType = handleLogoutCnS(inResponse);
			break;

		default:
			nextRequestType = RequestType.NONE;
		}
		return nextRequestType;

	}

	/**
	 * Stores the session cookies on a redirect and notifies the listener of the status.
	 * @param inResponse : media server response, null if the request failed
	 */
	private void handleSamlConsumerResponse(Response inResponse) {

		// Cleared before the reply is checked, so a failed or rejected authentication leaves no
		// session cookies.
		SessionManager.getInstance().clearCookie();
		samlAuthenticationStatus = 1;
		// Only a 302 redirect counts as success. The values of every Set-Cookie header are kept in
		// order.
		if (inResponse != null && inResponse.getResponseCode() == 302){
			Log.debug("SAML Response :Response Code="
					+ inResponse.getResponseCode());
			List<String> cookieHeader = inResponse.getMultiResponseHeaders("set-cookie");
			Iterator<String> it = cookieHeader.iterator();
			while (it != null && it.hasNext()) {
				String cookie = it.next();
				SessionManager.getInstance().addCookie(cookie);
			}
			samlAuthenticationStatus = 0;

		}else if (inResponse != null && inResponse.getResponseCode() == 403) {
			Log.debug("SAML Response forbidden:Response Code="
					+ inResponse.getResponseCode());
			samlAuthenticationStatus = 3;
		}
		notifyStatus();

	}

	/**
	 * Clears the session cookies and notifies the listener of the logout result.
	 * @param inResponse : media server response
	 * @return next request type, always NONE
	 */
	private RequestType handleLogoutCnS(Response inResponse) {
		// Cookies are dropped whatever the logout result.
		SessionManager.getInstance().clearCookie();
		// Only 200 counts as success. The listener gets 0 on success and 1 otherwise, also when
		// no response came back.
		if (inResponse == null || inResponse.getResponseCode() != 200) {
			Log.debug("Logout CNS  failed:Response Code="
					+ (inResponse == null ? -1 : inResponse.getResponseCode()));
		
			if (mProgressListener != null) {
				((MediaAuthenticateListener) mProgressListener)
						.logOutWithCnSDone(1);
			}
			return RequestType.NONE;
		}
		Log.debug("Logout CNS  success:Response Code="
				+ inResponse.getResponseCode());
	
		if (mProgressListener != null) {
			((MediaAuthenticateListener) mProgressListener)
					.logOutWithCnSDone(0);
		}
		return RequestType.NONE;
	}

	/**
	 * Method to notify status to caller
	 */
	private void notifyStatus() {

		// The listener must implement MediaAuthenticateListener, or the cast throws
		// ClassCastException.
		if (mProgressListener != null) {

			((MediaAuthenticateListener) mProgressListener)
					.authenticationDone(samlAuthenticationStatus);

		}

	}
}
