package com.welrotec.cnslibrary;

import android.content.Context;
import android.os.Build;

import com.welrotec.cnslibrary.request.HttpHandler;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Base for server endpoints. Subclasses build requests through createEndPointRequest and parse
 * replies in handleResponse. processRequest sends each request on its own HttpHandler.
 */
public abstract class BaseCnsEndpoint 
{
	protected static final int NO_RETRY = 0;
	
	protected final String mBaseRequestURL;
	protected final Context mContext;
	/**
	 * Defaults to 0 (NO_RETRY) until setMaxRetryCount is called, and applies only when
	 * processRequest gets retryConnection true.
	 */
	protected int mMaxRetryCount;
	/** Interface member for the progress listener interface class object **/
	protected MediaSyncListener mProgressListener;
	private boolean isAbort;

	private boolean isSuspended;
	/**
	 * Replaced on every processRequest call, so cancel() reaches only the handler of the latest
	 * request.
	 */
	private HttpHandler       httpHandler;

	
	/**
	 * Constructor
	 * @param inContext : Caller context object
	 * @param inBaseRequestURL : Request URL
	 */
	public BaseCnsEndpoint(Context inContext, String inBaseRequestURL) {
		super();
		mBaseRequestURL = inBaseRequestURL;
		mContext = inContext;	
		isAbort = false;
	}
	
	/**
	 * Method set the ProgressListener callback class object 
	 * @param inProgressListener : ProgressListener callback object reference
	 */
	public void setMediaSyncListener (MediaSyncListener inProgressListener) {
		mProgressListener = inProgressListener;
	}
	
	/**
	 * Method set the maximum retry count to perform the failed operation. 
	 * The default value is "0" where no retry will performed.
	 */
	public void setMaxRetryCount(int inMaxRetryCount) {
		mMaxRetryCount = inMaxRetryCount;
	}
	
	/**
	 * Method makes the HTTP request call
	 * @param inRequest : Represents the service request object
	 * @param retryConnection: Indicates whether to retry the connection
	 * @return Response, or null if the SSL handshake failed
	 */
	protected Response processRequest (Request inRequest,boolean retryConnection) {
		Response lResponse = null;
		// A new handler for each call; the field is kept so cancel() can reach it while the
		// request runs.
		httpHandler = new HttpHandler();
		httpHandler.setListener(mProgressListener);
		Log.debug( "BaseCnsEndpoint: httpurlconn");

		// An SSL handshake failure is logged and swallowed, so the result is null and callers must
		// handle a null response.
		try {
				
				if(retryConnection)
					lResponse = httpHandler.executeRequest(null, inRequest, mMaxRetryCount);
				else
					lResponse = httpHandler.executeRequest(null, inRequest, NO_RETRY);
			
		} catch (SSLHandshakeException e) {
			Log.debug(e.getMessage());
			
		}
		// Clears the handler's cancel flag after every request, but leaves isAbort until
		// resetAbortFlag is called.
		httpHandler.resetCancelFlag();
		
		return lResponse;
	}
	
	/**
	 * Method makes the HTTP request call
	 * @param inRequest : Represents the service request object
	 * @return Response
	 */
	protected Response processRequest(Request inRequest) {
		return this.processRequest(inRequest,false);
	}

	/**
	 * Method creates the HTTP request object
	 * @param inRequestType : Represents the type of request to create
	 * @return Request initialized based on the request type provided, or null if the request type is null.
	 */
	protected Request createRequest(RequestType inRequestType) {
		Request lRequest = null;

		if (inRequestType != null) {
			// Must return a non-null request for a non-null type, since its headers are read next
			// without a check.
			lRequest = createEndPointRequest(inRequestType);
			// For example, Build.VERSION.RELEASE "8.1" gives "Welrotec CloudConvergenceClient 1.0 /
			// Android 8.1".
			final String userAgent = String.format(
	                "Welrotec CloudConvergenceClient 1.0 / Android %1$s", Build.VERSION.RELEASE);
			Map<String, String> headers = lRequest.getHeaders();
			// Any existing User-Agent is overwritten. A request without headers gets a new map
			// holding only this entry.
			if (headers == null) {
				headers = new HashMap<String, String>();
				headers.put("User-Agent", userAgent);
				lRequest.setHeaders(headers);
			}else
				headers.put("User-Agent",userAgent);
		}

		return lRequest;
	}

	/**
	 * Implement the parsing logic of the response corresponding to the request type.
	 * @param inResponse : Service response
	 * @param inRequestType : Request type
	 */
	public abstract RequestType handleResponse(Response inResponse, 
											  RequestType inRequestType);
	
	
	/**
	 * Method cancels the HTTP connection request.
	 * @return : Return true always
	 */
	public synchronized boolean cancel() {
		// Set even when no request is running, and it stays set until a subclass calls
		// resetAbortFlag.
		isAbort = true;
		if(httpHandler!=null)
			httpHandler.cancel();
		return true;
	}

	/**
	 * Method resets the Abort flag
	 */
	protected synchronized void resetAbortFlag() {
		isAbort = false;
	}
	
	/**
	 * Method returns the isAbort state
	 */
	public synchronized boolean isCanceled() {
		return isAbort;
	}
	
	/**
	 * Method marks the endpoint as suspended
	 * @return : Return true always
	 */
	public synchronized boolean suspend() {
		// Only sets the flag; nothing here stops a running request.
		isSuspended = true;
		return true;
	}

	/**
	 * Method resets the Suspended flag
	 */
	protected synchronized void resetSuspendedFlag() {
		isSuspended = false;
	}
	
	/**
	 * Method returns the isSuspended state
	 */
	public synchronized boolean isSuspended() {
		return isSuspended;
	}
	/**
	 * Method creates the endpoint request type to pass it to utility create request to finish building the request
	 * @param inRequestType : Endpoint class specific request type
	 * @return : Pointer to the request object created, Default value shall be null
	 */
	public abstract Request createEndPointRequest(RequestType inRequestType);

}
