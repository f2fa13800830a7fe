/*
 * Holds a response's status code, a private copy of its body bytes and its headers keyed by
 * lower-cased name. Setters fill it, and getters read it back as raw bytes, text or header lists.
 */
package com.welrotec.cnslibrary.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *Provides information about api  response.
 *
 */
public class Response {
	private int mResponseCode;
	private byte[] mResponseData;
	private Map<String, List<String>> mResponseHeaders = new HashMap<String, List<String>>();
	/**
	 * Get Response Code
	 */
	public int getResponseCode() {
		return mResponseCode;
	}
	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}
	/**
	 * Get Response Body
	 */
	public String getResponseBody() {
		if (mResponseData != null)
			return new String(mResponseData);
		return null;
	}
	public byte[] getResponseData() {
		return mResponseData;
	}
	public void setResponseData(byte[] mResponseData) {
		// clone() keeps later changes to the caller's array out of this response; a null argument
		// throws NullPointerException.
		this.mResponseData = mResponseData.clone();
	}
	/**
	 * Stores a header under its lower-cased name; headers without a name are ignored.
	 */
	public void addMultiResponseHeader(Map.Entry<String, List<String>> header) {
			String headerKey = header.getKey();
			if(headerKey != null)
			mResponseHeaders.put(headerKey.toLowerCase(), header.getValue());
	}
	public List<String> getMultiResponseHeaders(String headerName) {
		// Headers are stored lower-cased, so this lookup succeeds only when given a lower-case
		// name.
		return mResponseHeaders.get(headerName);
	}
	 public Map<String, List<String> > getMultiResponseHeaders(){
		 return mResponseHeaders;
	 }
}
