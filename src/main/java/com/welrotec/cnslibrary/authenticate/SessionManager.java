package com.welrotec.cnslibrary.authenticate;

import com.welrotec.cnslibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class manages the session data
 * 
 */
public final class SessionManager {

	/**
	 * Singleton instance of the {@code SessionManager} class
	 */
	private static SessionManager mInstance;

	/**
	 * Cookie list
	 */
	private List<String> sessionHeader = new ArrayList<String>();
	
	/**
	 * Cookie Separator
	 */
	private static final String COOKIE_SEPARATOR = ", ";

	/**
	 * Class constructor.
	 */
	private SessionManager() {
	}
	
	/**
	 * Access the only instance of the class
	 * 
	 * @return instance of the class
	 */
	public static SessionManager getInstance() {
		// Created on first use and shared by every caller.
		if (null == mInstance) {
			mInstance = new SessionManager();
			Log.debug("SessionManager class initiated.");
		}
		return mInstance;
	}
	
	/**
	 * Method to add tokens.
	 * 
	 * @param inCookie
	 *            token to be added
	 */
	public final void addCookie(final String inCookie) {
		// clearCookie sets the list to null, so the next add recreates it.
		if (sessionHeader == null) {
			sessionHeader = new  ArrayList<String>();
		}
		sessionHeader.add(inCookie);
	}

	
	/**
	 * Method to get tokens
	 * 
	 * @return tokens list
	 */
	public final List<String> getCookies() {
		// Returns the live list, not a copy, and returns null after clearCookie until the next
		// add.
		return sessionHeader;
	}
	
	/**
	 * Method to get tokens as a single header value.
	 * 
	 * @return tokens joined by the cookie separator
	 */
	public final String getCookieHeader() {
		StringBuffer buffer = new StringBuffer();
		if (sessionHeader != null) {
			// For example, ["a=1", "b=2"] gives "a=1, b=2"; an empty or null list gives "".
			for (int i = 0; i < sessionHeader.size(); i++) {
				if (i != 0) {
					buffer.append(COOKIE_SEPARATOR);
				}
				buffer.append(sessionHeader.get(i));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * 
	 * Method to remove all tokens
	 * 
	 * 
	 */
	public final void clearCookie() {
		if (sessionHeader != null) {
			sessionHeader.clear();
		}
		sessionHeader = null;
	}
	
}
