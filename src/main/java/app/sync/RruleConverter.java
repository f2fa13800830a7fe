package app.sync;

import com.cylevan.core.mobile.datatypes.IntHolder;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts between key=value recurrence rules (FREQ=...;BYDAY=...) and a compact space-separated
 * form whose first letter gives the frequency, such as "W2 MO WE #5". All members are static.
 */
public final class RruleConverter {

	// Keys of elements that can contain more than one value
	private static final String[] LIST_KEYS = new String[] { "OCCURENCE_LIST", "WEEKDAY_LIST",
			"DAY_NUM_LIST", "MONTH_LIST", "DAY_LIST" };

	/**
	 * Every code is exactly two letters, because parseWeekdays reads two chars and then skips one
	 * separator.
	 */
	private static final String[] WEEKDAY_CODES = new String[] { "MO", "TU", "WE", "TH", "FR", "SA",
			"SU" };

	/**
	 * Builds the compact form from a key=value rule. For example,
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5" becomes "W2 MO WE #5 ", with a trailing space.
	 * Returns "" when there is no FREQ.
	 */
	public static String toCompactRule(final String dtOriginRruleStr) {
		final StringBuffer rezVal = new StringBuffer();
		boolean durFlag = false;
		// Every ';' segment must contain '=', or splitParams throws to the caller.
		Hashtable cal = splitParams(dtOriginRruleStr);
		Hashtable targetTable = new Hashtable();
		final String freq = (String) cal.get("FREQ");
		if (freq == null) {
			return "";
		}

		if (freq.equals("DAILY") == true) {
			targetTable.put("REPETITION", "D");
		} else if (freq.equals("WEEKLY") == true) {
			targetTable.put("REPETITION", "W");
		} else if (freq.equals("MONTHLY") == true) {
			targetTable.put("REPETITION", "M");
		} else if (freq.equals("YEARLY") == true) {
			targetTable.put("REPETITION", "Y");
		}
		// FREQ is removed so the loop below only sees modifier keys.
		cal.remove("FREQ");
		final Enumeration en = cal.keys();
		while (en.hasMoreElements()) {
			final String key = (String) en.nextElement();
			final String val = (String) cal.get(key);
			if (key.equals("UNTIL") == true) {
				// Records that UNTIL is present, so the "#0 " default count is not written.
				durFlag = true;
				targetTable.put("UNTIL", val);
			} else if (key.equals("COUNT") == true) {
				targetTable.put("DURATION", val);
			} else if (key.equals("INTERVAL") == true) {
				targetTable.put("INTERVAL", val);
			} else if (key.equals("BYDAY") == true) {
				String val2 = val;
				// A bare leading digit is the occurrence, so "2MO" gives occurrence "2+" and
				// weekday "MO".
				if (val2.matches("^[\\d].*") == true) {
					targetTable.put("OCCURENCE_LIST", val2.substring(0, 1) + "+");
					val2 = val2.substring(1, val2.length());
				} else if (val2.matches("^[-\\+][\\d].*") == true) {
					String prefix = val2.substring(0, 2);
					StringBuffer v = new StringBuffer();
					if (prefix.matches("^[-\\+][\\d].*") == true) {
						v.append(prefix.substring(1));
						v.append(prefix.charAt(0));
					} else if (prefix.matches("^[\\d].*[-\\+]") == true) {
						v.append(prefix.charAt(prefix.length() - 1));
						v.append(prefix.substring(0, prefix.length() - 1));
					}
					targetTable.put("OCCURENCE_LIST", v.toString());
					val2 = val2.substring(2, val2.length());
				}
				targetTable.put("WEEKDAY_LIST", val2);
				// BYDAY on a monthly rule turns M into MP (by position).
				if (((String) targetTable.get("REPETITION")).equals("M") == true) {
					targetTable.remove("REPETITION");
					targetTable.put("REPETITION", "MP");
				}
			} else if (key.equals("BYMONTHDAY") == true) {
				// BYMONTHDAY is kept only on monthly rules. BYYEARDAY and BYMONTH below likewise
				// apply only to yearly ones; otherwise they are dropped.
				if (((String) targetTable.get("REPETITION")).equals("M") == true) {
					targetTable.remove("REPETITION");
					targetTable.put("REPETITION", "MD");
					targetTable.put("DAY_NUM_LIST", val);
				}
			} else if (key.equals("BYYEARDAY") == true) {
				if (((String) targetTable.get("REPETITION")).equals("Y") == true) {
					targetTable.remove("REPETITION");
					targetTable.put("REPETITION", "YD");
					targetTable.put("DAY_LIST", val);
				}
			} else if (key.equals("BYMONTH") == true) {
				if (((String) targetTable.get("REPETITION")).equals("Y") == true) {
					targetTable.remove("REPETITION");
					targetTable.put("REPETITION", "YM");
					targetTable.put("MONTH_LIST", val);
				}
			} else if (key.equals("BYSETPOS") == true) {
				// Takes effect on a monthly rule with BYDAY, which turns M into MP, whichever of
				// the two the Hashtable enumerates first. Written like an occurrence in BYDAY:
				// "+2" or "2" gives "2+", "-1" gives "1-".
				if (freq.equals("MONTHLY") == true && cal.containsKey("BYDAY") == true) {
					targetTable.put("OCCURENCE_LIST", val.replaceAll("(^|,)(\\d)", "$1+$2").replaceAll("([-+])(\\d)", "$2$1"));
				}
			}

		} // end of while (en.hasMoreElements());

		// write string to buffer
		rezVal.append((String) targetTable.get("REPETITION"));
		// A missing INTERVAL is written as 1, so a daily rule starts "D1 ".
		String intervalVal = (String) targetTable.get("INTERVAL");
		if (intervalVal != null) {
			rezVal.append(intervalVal);
		} else {
			rezVal.append("1");
		}
		rezVal.append(" ");

		// The order of LIST_KEYS fixes the output order: occurrences, then weekdays, day numbers,
		// months, year days.
		final String[] k = LIST_KEYS;
		for (int i = 0; i < k.length; i++) {
			String splkey = (String) targetTable.get(k[i]);
			if (splkey != null) {
				// Comma separated lists become space separated
				String tmp = splkey.replace(',', ' ');
				rezVal.append(tmp);
				rezVal.append(" ");
			}
		}

		// With neither COUNT nor UNTIL, "#0 " is written. parseCount reads this back as 0.
		String countVal = (String) targetTable.get("DURATION");
		if (countVal != null) {
			rezVal.append('#').append(countVal).append(" ");
		} else if (durFlag == false) {
			rezVal.append("#0 ");
		}

		String untilVal = (String) targetTable.get("UNTIL");
		if (untilVal != null) {
			rezVal.append(untilVal).append(" ");
		}
		return rezVal.toString();
	}

	/**
	 * Converts a compact recurrence rule string into key=value pairs separated
	 * by semicolons, in no particular order.
	 * 
	 * @param ruleStr
	 *            Compact recurrence rule string
	 * @return Recurrence rule of the form
	 *         FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)[;INTERVAL=<N>]
	 *         [;BYDAY=<weekday spec>][;COUNT=<value>][;UNTIL=<value>] ..., or
	 *         <code>null</code> if the compact rule is invalid
	 */
	public static String normalizeRule(final String ruleStr) {
		// Expands a compact rule into key=value pairs. For "W2 MO WE #5" this gives FREQ=WEEKLY,
		// INTERVAL=2, BYDAY=MO,WE and COUNT=5, in Hashtable order.
		final Hashtable calObj = parseRule(ruleStr);
		if (calObj == null) {
			return null;
		}
		StringBuffer vCalRrule = new StringBuffer();
		final Enumeration en = calObj.keys();
		while (en.hasMoreElements()) {
			final String key = (String) en.nextElement();
			final String val = ((String) calObj.get(key));
			vCalRrule = vCalRrule.append(key).append("=").append(val).append(" ");
		}
		// The trim drops the last pair's trailing space, so the result has no trailing ';'.
		return vCalRrule.toString().trim().replace(' ', ';');
	}

	/**
	 * Splits a recurrence rule string of the form KEY=value;KEY=value;... into a table.
	 * 
	 * @param rruleStr
	 *            recurrence rule string
	 * @return Hashtable table of elements
	 */
	private static Hashtable splitParams(final String rruleStr) {
		Hashtable table = new Hashtable();
		// A segment without '=' makes par[1] throw ArrayIndexOutOfBoundsException. "A=b=c" keeps
		// only "b". For a repeated key, the last one wins.
		final String[] paramsArr = rruleStr.split(";");
		for (int i = 0; i < paramsArr.length; i++) {
			final String[] par = paramsArr[i].split("=");
			table.put(par[0], par[1]);
		}
		return table;
	}

	/**
	 * Parses given compact recurrence rule string
	 * 
	 * @param ruleStr
	 *            Compact recurrence rule to parse
	 * @return Returns Hashtable of key-value pairs representing repeat rule parts. Parsed elements
	 *         are:
	 *         <ul>
	 *         <li>FREQ - could be DAILY, WEEKLY, MONTHLY, YEARLY.
	 *         <li>INTERVAL - interval in days/weeks/months/years between recurrences
	 *         <li>UNTIL - ending date of the series
	 *         <li>COUNT - maximum number of occurrences
	 *         <li>BYDAY - weekdays of occurrence
	 *         <li>BYMONTHDAY - days of the month of occurrence
	 *         <li>BYSETPOS - positions of occurrence within the month
	 *         <li>BYYEARDAY - days of the year of occurrence
	 *         <li>BYMONTH - months of occurrence
	 *         </ul>
	 *         Returns <code>null</code> if passed string is invalid.
	 */
	private static Hashtable parseRule(final String ruleStr) {
		Hashtable rruleParams;
		final char[] rrule;
		final IntHolder pos = new IntHolder();

		try {
			rruleParams = new Hashtable();
			boolean isMonthlyOnDays = false;
			boolean isMonthlyOnOccurrence = false;
			boolean isYearlyOnDays = false;
			boolean isYearlyOnMonths = false;
			int value;

			// The first char selects the frequency. Any other letter returns null, and an empty
			// string throws inside the try, so it also yields null.
			switch (ruleStr.charAt(0)) {
			case 'D': // "D"
				rruleParams.put("FREQ", "DAILY");
				parseFreqBody(rruleParams, ruleStr);
				break;
			case 'W': // "W"
				rruleParams.put("FREQ", "WEEKLY");
				parseFreqBody(rruleParams, ruleStr);
				break;
			case 'M': // "M"
				rruleParams.put("FREQ", "MONTHLY");
				rrule = ruleStr.toCharArray();

				// set pos to actual value
				pos.value = 1;

				// define(and check) type of recurrence (every D-day or every W-th weekday of
				// month)
				if (rrule[pos.value] == 'D') {
					// The second char is the monthly type: 'D' reads day numbers (BYMONTHDAY), 'P'
					// reads set positions (BYSETPOS).
					isMonthlyOnDays = true;
				}

				if (rrule[pos.value] == 'P') {
					isMonthlyOnOccurrence = true;
				}

				// shift pointer to next number; a plain "M2" has no type letter to pass
				if (isMonthlyOnDays || isMonthlyOnOccurrence) {
					pos.value++;
				}

				// parse interval(between months)
				value = parseInterval(rrule, pos);
				if (value != -1) {
					rruleParams.put("INTERVAL", String.valueOf(value));
				}

				// if it is monthly recurrence on D days of month then parse days
				// of month array
				String monthDays = null;
				if (isMonthlyOnDays == true) {
					// For "MD1 1 15 #0", the interval ends at index 4. Day numbers give "1 15 ",
					// stored as "1,15". The count 0 is then dropped.
					monthDays = parseMonthDays(rrule, pos);
					if (monthDays != null && monthDays.length() > 0) {
						rruleParams.put("BYMONTHDAY", monthDays.trim().replace(' ', ','));
					}
				} else if (isMonthlyOnOccurrence == true) {
					String occurPosArr = parseSetPositions(rrule, pos);
					if (occurPosArr != null && occurPosArr.length() > 0) {
						rruleParams.put("BYSETPOS", occurPosArr.trim().replace(' ', ','));
					}
				}
				// parse weekdays
				final String weekdaysArr = parseWeekdays(rrule, pos);
				if (weekdaysArr != null && weekdaysArr.length() > 0) {
					rruleParams.put("BYDAY", weekdaysArr.trim().replace(' ', ','));
				}
				// UNTIL is read only when a digit sits at the current position.
				if (Character.isDigit(rrule[pos.value])) {
					rruleParams.put("UNTIL", parseUntil(rrule, pos));
				}
				final int count = parseCount(rrule, pos, ruleStr);
				// For M and Y, COUNT is stored only when greater than zero, so "#0" adds no COUNT.
				if (count > 0) {
					rruleParams.put("COUNT", String.valueOf(count));
				}
				break;
			case 'Y': // "Y"
				rruleParams.put("FREQ", "YEARLY");
				rrule = ruleStr.toCharArray();

				// set pos to actual value
				pos.value = 1;

				// define(and check) type of recurrence (on days of year or on months)
				if (rrule[pos.value] == 'D') {
					isYearlyOnDays = true;
				} else if (rrule[pos.value] == 'M') {
					isYearlyOnMonths = true;
				}

				// shift pointer to next number; a plain "Y2" has no type letter to pass
				if (isYearlyOnDays || isYearlyOnMonths) {
					pos.value++;
				}

				// parse interval(between years)
				value = parseInterval(rrule, pos);
				if (value != -1) {
					rruleParams.put("INTERVAL", String.valueOf(value));
				}

				// if it is yearly recurrence on days of year then parse days
				// of year array, otherwise parse months
				String yearDays = null;
				if (isYearlyOnDays == true) {
					yearDays = parseYearDays(rrule, pos);
					if (yearDays != null && yearDays.length() > 0) {
						rruleParams.put("BYYEARDAY", yearDays.trim().replace(' ', ','));
					}
				} else if (isYearlyOnMonths == true) {
					String monthsArr = parseMonthDays(rrule, pos);
					if (monthsArr != null && monthsArr.length() > 0) {
						rruleParams.put("BYMONTH", monthsArr.trim().replace(' ', ','));
					}
				}

				if (Character.isDigit(rrule[pos.value])) {
					rruleParams.put("UNTIL", parseUntil(rrule, pos));
				}
				final int cnt = parseCount(rrule, pos, ruleStr);
				if (cnt > 0) {
					rruleParams.put("COUNT", String.valueOf(cnt));
				}
				break;
			default:
				return null;
			}
		} catch (Exception e) {
			rruleParams = null;
		}
		return rruleParams;
	}

	/**
	 * Parses given part of a compact recurrence rule string
	 * that is related to daily or weekly repetition.
	 * 
	 * @param params
	 *            Hashtable in which data from ruleStr will be populated.
	 * @param ruleStr
	 *            String to parse.
	 * @see #parseRule parseRule()
	 */
	private static void parseFreqBody(final Hashtable params, final String ruleStr) {
		final char[] rrule = ruleStr.toCharArray();
		final IntHolder pos = new IntHolder();
		int value;
		// D and W carry no type letter, so the interval starts right after the frequency char.
		pos.value = 1;
		value = parseInterval(rrule, pos);
		if (value != -1) {
			params.put("INTERVAL", String.valueOf(value));
		}
		final String weekdaysArr = parseWeekdays(rrule, pos);
		if (weekdaysArr != null && weekdaysArr.length() > 0) {
			params.put("BYDAY", weekdaysArr.trim().replace(' ', ','));
		}
		if (Character.isDigit(rrule[pos.value])) {
			params.put("UNTIL", parseUntil(rrule, pos));
		}
		value = parseCount(rrule, pos, ruleStr);
		// As for M and Y, "#0" (repeat for ever) adds no COUNT.
		if (value > 0) {
			params.put("COUNT", String.valueOf(value));
		}
	}

	/**
	 * Parses interval part of a compact recurrence rule
	 * 
	 * @param rrule
	 *            Char array that contains the recurrence string
	 *            to be parsed
	 * @param pos
	 *            Position of where to start parsing. If a space follows the
	 *            interval within three characters, it is moved past that space.
	 * @return Returns found interval value. Returns
	 *         -1 in case if parse exception occurred.
	 * @see #parseRule(String) parseRule()
	 */
	private static int parseInterval(final char[] rrule, final IntHolder pos) {
		// Reads up to three chars and stops at a space, moving pos past it. For "D10 MO", pos goes
		// from 1 to 4 and the interval is 10. With no space in reach, pos is unchanged. Fewer than
		// three chars left throws an index exception.
		final StringBuffer tmpBuf = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			if (rrule[pos.value + i] == ' ') {
				pos.value = pos.value + i + 1;
				break;
			}
			tmpBuf.append(rrule[pos.value + i]);
		}

		int interval = -1;
		try {
			interval = Integer.parseInt(tmpBuf.toString());
		} catch (NumberFormatException nfEx) {
			// not a number
		}
		return interval;
	}

	/**
	 * Reads consecutive two-letter weekday codes, each followed by one
	 * separator character, and returns them separated by spaces.
	 * 
	 * @see #parseRule(String) parseRule()
	 */
	private static String parseWeekdays(final char[] rrule, final IntHolder pos) {
		final StringBuffer weekdaysStr = new StringBuffer();
		String stringedChar;
		// Each code takes three chars: two letters plus one separator. Reading two chars near the
		// end of the array throws when fewer than two remain.
		while (Arrays.asList(WEEKDAY_CODES).contains(stringedChar = new String(rrule, pos.value, 2))) {
			weekdaysStr.append(stringedChar).append(" ");
			pos.value = pos.value + 3;
		}
		return weekdaysStr.toString();
	}

	/**
	 * Parses UNTIL part of a compact recurrence rule string. Returns an empty
	 * string if no date to be parsed is found.
	 * 
	 * @param rrule
	 *            Char array that contains the recurrence string
	 *            to be parsed
	 * @param pos
	 *            Position from where to start parsing
	 * @return Returns the found until date string or an empty string.
	 * @see #parseRule(String) parseRule()
	 */
	private static String parseUntil(final char[] rrule, final IntHolder pos) {
		String dateArg = "";

		if (Character.isDigit(rrule[pos.value]) == true) {
			// Takes 16 chars when 'T' is at offset 8 or 'Z' at offset 15, and 8 for a date alone (the
			// end of an all-day series).
			if (pos.value + 8 >= rrule.length || rrule[pos.value + 8] != 'T') {
				dateArg = new String(rrule, pos.value, 8);
				pos.value = pos.value + 8;
			} else if (rrule[pos.value + 8] == 'T' || rrule[pos.value + 15] == 'Z') {
				dateArg = new String(rrule, pos.value, 16);
				pos.value = pos.value + 16;
			}
		}
		return dateArg;
	}

	/**
	 * Parses COUNT part of a compact recurrence rule string.
	 * 
	 * @param rrule
	 *            Char array that contains the recurrence string
	 *            to be parsed
	 * @param pos
	 *            Position, set to the character after '#' if one is found
	 * @param ruleStr
	 *            All recurrence rule passed to {@link #parseRule parseRule()}. String to parse.
	 * @return Returns the count number or -1 if count value wasn't found.
	 * @see #parseRule(String) parseRule()
	 */
	private static int parseCount(final char[] rrule, final IntHolder pos,
			final String ruleStr) {
		int interval = -1;

		// Ignores the incoming pos and uses the first '#' anywhere in the string. Everything after
		// it, to the end and trimmed, must parse as an int, or the result is -1.
		if (ruleStr.indexOf('#') != -1) {
			pos.value = ruleStr.indexOf('#') + 1;
			final String countStr = ruleStr.substring(pos.value, rrule.length);

			try {
				interval = Integer.parseInt(countStr.trim());
			} catch (NumberFormatException nfEx) {
				// not a number
			}
		}
		return interval;
	}

	/**
	 * Parses a run of one- or two-digit numbers (days of month or months)
	 * 
	 * @param rrule
	 *            Char array that contains the recurrence string
	 *            to be parsed
	 * @param pos
	 *            Position from where to start parsing
	 * @return Return the numbers separated by spaces, or an empty string if
	 *         none is parsed.
	 * @see #parseRule(String) parseRule()
	 */
	private static String parseMonthDays(final char[] rrule, final IntHolder pos) {
		final StringBuffer daysSet = new StringBuffer();

		while (true) {
			// A number is one or two digits, preceded and followed by a space. In " 1 15 ", "1"
			// advances pos by 2 and "15" by 3, each time landing after the space.
			final boolean nextInt = (rrule[pos.value - 1] == ' ' && Character
					.isDigit(rrule[pos.value]) == true
					&& Character.isDigit(rrule[pos.value + 1]) == true
					&& rrule[pos.value + 2] == ' ' || rrule[pos.value - 1] == ' '
					&& Character.isDigit(rrule[pos.value]) == true && rrule[pos.value + 1] == ' ');

			if (nextInt == true) {
				final char[] tmpBuf = new char[] { rrule[pos.value], rrule[pos.value + 1] };

				String num = null;
				int inc;
				if (tmpBuf[1] != ' ') {
					num = new String(tmpBuf);

					inc = 3;
				} else {
					num = String.valueOf(tmpBuf[0]);
					inc = 3 - 1;
				}
				daysSet.append(num).append(' ');
				pos.value = pos.value + inc;
			} else {
				break;
			}
		}
		return daysSet.toString();
	}

	/**
	 * Parses a run of set positions written as a digit followed by a sign
	 * (e.g. "1+") and returns them with the sign first, separated by spaces.
	 * 
	 * @param rrule
	 *            Char array that contains the recurrence string
	 *            to be parsed
	 * @param pos
	 *            Position from where to start parsing
	 * @return The set positions, or an empty string if none is parsed.
	 * @see #parseRule(String) parseRule()
	 */
	private static String parseSetPositions(final char[] rrule, final IntHolder pos) {
		final StringBuffer monthPos = new StringBuffer();

		while (true) {
			// Each entry is a digit, then '+' or '-', then a space, preceded by a space. "1+" is
			// returned as "+1".
			final boolean nextSetPeriod = (rrule[pos.value - 1] == ' '
					&& rrule[pos.value + 2] == ' ' && Character.isDigit(rrule[pos.value]) == true && (rrule[pos.value + 1] == '-' || rrule[pos.value + 1] == '+'));

			if (nextSetPeriod == true) {
				final char[] tmpBuf = new char[] { rrule[pos.value], rrule[pos.value + 1] };
				monthPos.append(tmpBuf[1]).append(tmpBuf[0]).append(' ');
				pos.value = pos.value + 3;
			} else {
				break;
			}
		}
		return monthPos.toString();
	}

	/**
	 * Reads numbers of one to three digits, each preceded and followed by a space, and returns
	 * them separated by spaces.
	 */
	private static String parseYearDays(final char[] rrule, final IntHolder pos) {
		final StringBuffer daysSet = new StringBuffer();

		while (true) {
			final boolean nextInt = (rrule[pos.value - 1] == ' ' && Character
					.isDigit(rrule[pos.value]) == true
					&& Character.isDigit(rrule[pos.value + 1]) == true
					&& Character.isDigit(rrule[pos.value + 2]) == true && rrule[pos.value + 3] == ' ')
					|| (rrule[pos.value - 1] == ' ' && Character.isDigit(rrule[pos.value]) == true
							&& Character.isDigit(rrule[pos.value + 1]) == true
							&& rrule[pos.value + 2] == ' ' || rrule[pos.value - 1] == ' '
							&& Character.isDigit(rrule[pos.value]) == true && rrule[pos.value + 1] == ' ');

			if (nextInt == true) {
				int inc = 4;
				final char[] tmpBuf = new char[3];
				tmpBuf[0] = rrule[pos.value];
				tmpBuf[1] = rrule[pos.value + 1];
				String num;
				if (tmpBuf[1] != ' ') {
					tmpBuf[2] = rrule[pos.value + 2];
				} else {
					tmpBuf[2] = ' ';
				}

				if (tmpBuf[2] != ' ') {
					num = new String(tmpBuf);
				} else {
					if (tmpBuf[1] != ' ') {
						num = String.valueOf(new char[] { tmpBuf[0], tmpBuf[1] });
						inc = 3;
					} else {
						num = String.valueOf(tmpBuf[0]);
						inc = 2;
					}
				}
				daysSet.append(num).append(' ');
				pos.value = pos.value + inc;
			} else {
				break;
			}
		}
		return daysSet.toString();
	}

}
