package com.cylevan.core.mobile.util;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * vCalendar date-time strings ("yyyyMMdd'T'HHmmss'Z'"). Both directions use the device's
 * default zone: callers shift the timestamp by the zone offset first, so the text holds UTC time.
 */
public class DateUtil {

	private static final String DATE_TIME = "yyyyMMdd'T'HHmmss";
	private static final String DATE = "yyyyMMdd";

	public static String timestampToDateStr(long timestamp) {
		java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(DATE_TIME);
		fmt.setTimeZone(TimeZone.getDefault());
		return fmt.format(new java.util.Date(timestamp)) + "Z";
	}

	/**
	 * Reads "yyyyMMdd'T'HHmmss", with or without the trailing 'Z', or a date alone "yyyyMMdd".
	 * Text that is neither gives 0.
	 */
	public static long dateStrToTimestamp(String dateStr) {
		if (dateStr == null) {
			return 0;
		}
		String s = dateStr.trim();
		if (s.endsWith("Z") || s.endsWith("z")) {
			s = s.substring(0, s.length() - 1);
		}
		java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(
				s.length() == DATE.length() ? DATE : DATE_TIME);
		fmt.setTimeZone(TimeZone.getDefault());
		fmt.setLenient(false);
		try {
			return fmt.parse(s).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
