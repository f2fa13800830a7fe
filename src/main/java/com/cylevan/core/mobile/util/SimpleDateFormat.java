package com.cylevan.core.mobile.util;

/**
 * Date format registry: the app registers the implementation class at start-up, as it does for
 * the profile and data store item factories.
 */
public class SimpleDateFormat {

	protected static Class implClass = SimpleDateFormat.class;

	public static void setImplementation(Class implClass) {
		SimpleDateFormat.implClass = implClass;
	}
}
