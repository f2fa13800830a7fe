package com.cylevan.core.mobile.util;

import java.util.Vector;

/** String helpers shared by the sync engine and the app. */
public class StringUtil {

	/**
	 * Splits s at each occurrence of the literal separator. A positive limit gives at most that
	 * many parts, the last one holding the rest; 0 drops trailing empty parts; a negative limit
	 * keeps them. An empty or null string gives no parts.
	 */
	public static String[] split(String s, String separator, int limit) {
		Vector parts = new Vector();
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		int start = 0;
		int pos;
		while ((limit <= 0 || parts.size() < limit - 1) && separator.length() > 0
				&& (pos = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, pos));
			start = pos + separator.length();
		}
		parts.addElement(s.substring(start));
		if (limit == 0) {
			while (parts.size() > 0 && ((String) parts.lastElement()).length() == 0) {
				parts.removeElementAt(parts.size() - 1);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String[] split(String s, char separator, int limit) {
		return split(s, String.valueOf(separator), limit);
	}

	/** "true" in any case is true; anything else, null included, is false. */
	public static boolean strToBoolean(String s) {
		return "true".equalsIgnoreCase(s);
	}
}
