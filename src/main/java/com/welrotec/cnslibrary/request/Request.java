package com.welrotec.cnslibrary.request;

import java.util.Map;

/**
 * 
 *Provides information about api request.
 *
 */
public class Request {
	private String mUrl;
	private String mMethodType;
	/**
	 * Returned as it is by getHeaders, so changes to the returned map go into the request. Null
	 * until setHeaders is called.
	 */
	private Map<String, String> mHeaders;
	/** Body to send; null means the request has no body. */
	private byte[] mPostData;

	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getMethodType() {
		return mMethodType;
	}
	public void setMethodType(String methodType) {
		this.mMethodType = methodType;
	}
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	public void setHeaders(Map<String, String> headers) {
		this.mHeaders = headers;
	}
	public byte[] getPostData() {
		return mPostData;
	}
	public void setPostData(byte[] postData) {
		this.mPostData = postData;
	}
}
