package com.welrotec.cnslibrary.request;

/**
 * Kinds of requests the endpoints build and handle.
 */
public enum RequestType {
	NONE,
	AUTHENTICATE_WITH_CNS,
	LOGOUT_WITH_CNS,
	FETCH_THUMBNAIL_IMAGE
}
