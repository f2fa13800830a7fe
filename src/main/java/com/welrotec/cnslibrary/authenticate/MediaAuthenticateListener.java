package com.welrotec.cnslibrary.authenticate;

import com.welrotec.cnslibrary.MediaSyncListener;

/**
 * Listener of MediaServerAuthenticate, set through setMediaSyncListener.
 */
public interface MediaAuthenticateListener extends MediaSyncListener {

	/**
	 * @param inStatus : 0 signed in, 3 forbidden, 1 failed
	 */
	void authenticationDone(int inStatus);

	/**
	 * @param inStatus : 0 logged out, 1 failed
	 */
	void logOutWithCnSDone(int inStatus);
}
