package com.welrotec.cnslibrary;

/**
 * Progress callback of the endpoints, handed to their HttpHandler.
 */
public interface MediaSyncListener {

	/**
	 * Called after a request body has been sent and after a response body has been read.
	 * @param inBytes : number of bytes sent or received
	 * @param inFinished : false, more data may follow
	 */
	void dataExchanged(int inBytes, boolean inFinished);
}
