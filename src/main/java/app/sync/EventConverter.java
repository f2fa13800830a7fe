/*
 * Converts a calendar provider event to vCalendar 1.0 text and back. exportEvent reads one event
 * row by ID and writes SUMMARY, LOCATION, DTSTART, DTEND, DESCRIPTION, RRULE and AALARM lines
 * inside a VEVENT. parseEvent reads such text into ContentValues keyed by the
 * CalendarContractSchema column names. When exporting, times are shifted back by the device zone
 * offset before formatting; when importing, that offset is added after parsing. Recurring events
 * are stored with a DURATION in place of DTEND, and parseDuration and formatDuration convert
 * between that text and milliseconds.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.cylevan.core.mobile.util.DateUtil;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.util.Date;
import java.util.TimeZone;

public final class EventConverter {

	/**
	 * Column names and URIs come from one schema object, built once in the static initializer.
	 */
	private static final CalendarContractSchema columns;
	
	static {
		columns = new CalendarContractSchema();
	}
	
	/**
	 * SerialFormat.encode returns two strings: element 0 is written before the colon and element 1
	 * after it, and the line ends with CRLF.
	 */
	private static void appendProperty(String name, String value, StringBuffer buff) {
		String encoded[] = SerialFormat.encode(name, value);
		buff.append(encoded[0]);
		buff.append(':');
		buff.append(encoded[1]);
		buff.append("\r\n");
	}

	public static String exportEvent(Context context, String eventId) {
		Date now = new Date();
		
	    final String[] calProjection =
	        new String[] {
	    		columns.idColumn,
	    		columns.calendarIdColumn,
	    		columns.titleColumn,
	    		columns.eventLocationColumn,
	    		columns.descriptionColumn,
	    		columns.dtStartColumn,
	    		columns.dtEndColumn,
	    		columns.eventTimezoneColumn,
	    		columns.rruleColumn,
	    		columns.rdateColumn,
	    		columns.durationColumn,
	    		columns.hasAlarmColumn,
	    		columns.allDayColumn};

	    final String[] alarmProjection = new String[] {
	    	columns.methodColumn,
	    	columns.minutesColumn,
	    };

		StringBuffer vcal = new StringBuffer();
		
		vcal.append("BEGIN:VCALENDAR");
		vcal.append("\r\n");
		vcal.append("VERSION:1.0");
		vcal.append("\r\n");
		
		// The event ID is added as a path segment, so the query targets that single event; the
		// loop below still runs once for each returned row.
		Uri eventUri = Uri.withAppendedPath(columns.eventsUri, eventId);
	  	Cursor calCursor = context.getContentResolver().query(eventUri, calProjection, null, null, null);
	  	
	  	// Zero rows means the event no longer exists; the caller gets null in place of text.
	  	if (calCursor.getCount() == 0) { //event was deleted
	  		calCursor.close();
	  		
	  		return(null);
	  	}

	  	while (calCursor.moveToNext()) {
			vcal.append("BEGIN:VEVENT" + "\r\n");
	  		
			int eventIdIndex = calCursor.getColumnIndex(columns.idColumn);
			int eid = calCursor.getInt(eventIdIndex);
			
			String summary = calCursor.getString(calCursor.getColumnIndex(columns.titleColumn));
			if (summary == null) {
				summary = "";
			}
			appendProperty("SUMMARY", summary, vcal);
			
			String location = calCursor.getString(calCursor.getColumnIndex(columns.eventLocationColumn));
			if (location == null) {
				location = "";
			}
			appendProperty("LOCATION", location, vcal);
			
			int allDay = calCursor.getInt(calCursor.getColumnIndex(columns.allDayColumn));
			// DateUtil formats in the device's default zone, so the shift that makes the text UTC
			// takes that zone's offset, whatever zone the event keeps.
			TimeZone eventTZ = TimeZone.getDefault();
			
			//event start time
			long dtStart = calCursor.getLong(calCursor.getColumnIndex(columns.dtStartColumn));
			int offset = eventTZ.getOffset(dtStart);
			// For all-day rows the offset is doubled, so in a zone at +2h, 4h are subtracted in
			// place of 2h.
			offset = (allDay > 0) ? offset << 1 : offset; //for all day event, adjust time to GMT time
			String dtStartStr = DateUtil.timestampToDateStr(dtStart - offset);
			String startTime = "DTSTART:"+dtStartStr;
			vcal.append(startTime).append("\r\n");
			
			//event end time
			String dtEndStr;
			long dtEnd = calCursor.getLong(calCursor.getColumnIndex(columns.dtEndColumn));
			// A 0 end time means the row has no DTEND, as with recurring events stored with a
			// DURATION. The end becomes start plus that duration, or equals start if the duration
			// is null.
			if (dtEnd == 0) {
				//no end time, compute it from the duration
				String duration = calCursor.getString(calCursor.getColumnIndex(columns.durationColumn));
				dtEnd = dtStart;
				if (duration != null) {
					long timeMillis = parseDuration(duration);
					dtEnd += timeMillis;
				}
			}

			offset = eventTZ.getOffset(dtEnd);
			// All-day rows also subtract one extra minute, so the end falls one minute before the
			// day boundary; parseEvent adds those 60000 ms back.
			offset = (allDay > 0) ? (offset << 1) + 60000 : offset;
			dtEnd -= offset;
			dtEndStr = DateUtil.timestampToDateStr(dtEnd);
			
			String endTime = "DTEND:"+dtEndStr;
			vcal.append(endTime).append("\r\n");
			
			String description = calCursor.getString(calCursor.getColumnIndex(columns.descriptionColumn));
			if (description == null) {
				description = "";
			}
			appendProperty("DESCRIPTION", description, vcal);

			String rrule = calCursor.getString(calCursor.getColumnIndex(columns.rruleColumn));
			if (rrule == null) {
				rrule = "";
			} else {
				// Without a rule an empty RRULE line is still written, so the property is always
				// present.
				rrule = RruleConverter.toCompactRule(rrule);
			}
			appendProperty("RRULE", rrule, vcal);

			//alarm
			boolean hasAlarm = calCursor.getInt(calCursor.getColumnIndex(columns.hasAlarmColumn)) > 0;
			
			if (hasAlarm) {
				Uri alarmUri = columns.remindersUri;
				// Reminders are selected by the event ID string, and only the first row found is
				// used.
				Cursor almCursor = context.getContentResolver().query(alarmUri, alarmProjection, columns.eventIdColumn + "=?", new String[] { eventId }, null);
				
				if (almCursor.getCount() > 0)  {
					almCursor.moveToFirst();

					//time: the alarm moment, written like DTSTART so parseEvent gets the minutes back
					int minutes = almCursor.getInt(almCursor.getColumnIndex(columns.minutesColumn));
					// The 60000L keeps the product in long arithmetic. For example, 15 minutes
					// gives an alarm 900000 ms before the formatted start, and parseEvent turns
					// (start - alarm) / 60000 back into 15.
					String alarm = "AALARM:"+DateUtil.timestampToDateStr(DateUtil.dateStrToTimestamp(dtStartStr) - minutes * 60000L);
					vcal.append(alarm).append("\r\n");
				}
				almCursor.close();
			} else {
				// An empty AALARM means no alarm; parseEvent ignores an AALARM with an empty
				// value.
				vcal.append("AALARM:").append("\r\n");
			}
			
			vcal.append("END:VEVENT" + "\r\n");
	  	}
	  	
	  	calCursor.close();
		
		vcal.append("END:VCALENDAR");
		vcal.append("\r\n");
		
		
		return vcal.toString();
	}

	/**
	 * Returns null for null input. Location, description, rrule and hasAlarm are always present in
	 * the result, either parsed or set to null or 0 at the end, so an update with these values
	 * also clears fields the text left out.
	 */
	public static ContentValues parseEvent(String vevent) {
		ContentValues values = new ContentValues();
		
		if (vevent == null) {
			return(null);
		}
		
		int ep;
		StringBuffer buff = new StringBuffer();
		char c;
		TimeZone tz = TimeZone.getDefault();
		boolean hasRrule = false;
		long start = 0;
		
		// A property is handled only when its CRLF is reached. The last two characters are never
		// examined, so the closing line's CRLF does not trigger a field.
		for(ep = 0; ep < vevent.length()-2; ep++) {
			c = vevent.charAt(ep);
			
			if (c == '\r' && vevent.charAt(ep+1) == '\n') {
				// A CRLF followed by a space or tab is a folded line: the CRLF and that one
				// whitespace character are dropped, and the same property continues.
				if (ep >= vevent.length()-3 || vevent.charAt(ep+2) == ' ' || vevent.charAt(ep+2) == '\t') {
					ep += 2;
					
					if (c == '\n' || c == '\r') {
						continue;
					}
					
					buff.append(c);
					
					continue;
				}
				
				String field = buff.toString();
				buff = new StringBuffer();
				++ep;
				
				// The split is at the first colon with a limit of 2, so colons inside the value
				// are kept. A line with no colon stops parsing, and anything after it is ignored.
				String[] pair = StringUtil.split(field, ':', 2);
				
				if (pair.length != 2) {
					break;
				}
				
				pair = SerialFormat.decode(pair);
				
				if (pair[0].equals("SUMMARY")) {
					values.put(columns.titleColumn, pair[1]);
				} else if (pair[0].equals("DESCRIPTION")) {
					values.put(columns.descriptionColumn, pair[1]);
				} else if (pair[0].equals("LOCATION")) {
					values.put(columns.eventLocationColumn, pair[1]);
				} else if (pair[0].equals("DTSTART")) {
					// start keeps the parsed value without the offset for the AALARM minutes, so
					// DTSTART must come before AALARM, as exportEvent writes it; otherwise start
					// is 0.
					start = DateUtil.dateStrToTimestamp(pair[1]);
					int offset = tz.getOffset(start);
					
					values.put(columns.dtStartColumn, start + offset);
				} else if (pair[0].equals("DTEND")) {
					long end = DateUtil.dateStrToTimestamp(pair[1]);
					int offset = tz.getOffset(end);
					end += offset;
					
					values.put(columns.dtEndColumn, end);
				} else if (pair[0].equals("AALARM") && pair[1].length() > 0) {
					long alarm = DateUtil.dateStrToTimestamp(pair[1]);
					// Integer division of the gap: for a start of 10:00 and an alarm at 09:45 the
					// gap is 900000 ms, which gives 15.
					int minutes = (int)((start - alarm) / 60000);
					
					values.put(columns.hasAlarmColumn, 1);
					values.put(columns.methodColumn, 1);
					values.put(columns.minutesColumn, minutes);
				} else if (pair[0].equals("RRULE") && pair[1].length() > 0) {
					// normalizeRule may return null, and then hasRrule stays false.
					String rrule = RruleConverter.normalizeRule(pair[1]);
					
					// a rule the converter cannot read is dropped, and the event comes without it
					values.put(columns.rruleColumn, rrule);
					hasRrule = rrule != null;
				}
				
				continue;
			}
			
			if (c == '\n' || c == '\r') {
				continue;
			}

			buff.append(c);
		}
		
		// exportEvent sends an all-day event as local midnight to 23:59; it comes back as one,
		// kept as UTC midnights in the UTC zone as the calendar keeps all-day events.
		Long dtStart = values.getAsLong(columns.dtStartColumn), dtEnd = values.getAsLong(columns.dtEndColumn);
		// Both the start and the end plus one minute, each with the local offset added, must be
		// exact multiples of DAY_IN_MILLIS since the epoch, and the end must come after the start.
		if (dtStart != null && dtEnd != null && dtEnd > dtStart && (dtStart + tz.getOffset(dtStart)) % DateUtils.DAY_IN_MILLIS == 0
				&& (dtEnd + 60000 + tz.getOffset(dtEnd)) % DateUtils.DAY_IN_MILLIS == 0) {
			values.put(columns.allDayColumn, 1);
			values.put(columns.dtStartColumn, dtStart + tz.getOffset(dtStart));
			values.put(columns.dtEndColumn, dtEnd + 60000 + tz.getOffset(dtEnd));
			tz = TimeZone.getTimeZone("UTC");
		}

		// The zone is the device default, matching the offsets added above (UTC for all-day events).
		values.put(columns.eventTimezoneColumn, tz.getID());
		
		if (hasRrule) {
			// This needs both DTSTART and DTEND in the input. For example, a one-hour event gives
			// 3600000, which formatDuration writes as "PT1H".
			long duration = values.getAsLong(columns.dtEndColumn) - values.getAsLong(columns.dtStartColumn);
			
			values.put(columns.durationColumn, formatDuration(duration));
			values.remove(columns.dtEndColumn);
		}
		
		if (values.get(columns.eventLocationColumn) == null) {
			values.put(columns.eventLocationColumn, (String)null);
		}
		
		if (values.get(columns.descriptionColumn) == null) {
			values.put(columns.descriptionColumn, (String)null);
		}
		
		if (values.get(columns.hasAlarmColumn) == null) {
			values.put(columns.hasAlarmColumn, 0);
		}
		
		if (values.get(columns.rruleColumn) == null) {
			values.put(columns.rruleColumn, (String)null);
		}
		
		return(values);
	}
	
	/**
	 * Digits build up until a unit letter multiplies them; P and T are ignored. "P1DT2H" gives
	 * 86400000 + 7200000 = 93600000. A unit letter with no digits before it makes parseInt throw.
	 */
	private static long parseDuration(String input) {
		int i = 0;
		char[] toParse = input.toCharArray();
		long timeMillis = 0;
		StringBuffer parsed = new StringBuffer();
		
        while (i < toParse.length) {
        	char c = toParse[i];
        	
        	switch(c) {
            	case 'P':
            		//do nothing
            		break;
            		
            	case 'T':
            		//more to come
            		break;
            		
            	case 'S':
            		timeMillis += DateUtils.SECOND_IN_MILLIS * Integer.parseInt(parsed.toString());
            		
            		parsed = new StringBuffer();
            		break;
            		
            	case 'M':
            		timeMillis += DateUtils.MINUTE_IN_MILLIS * Integer.parseInt(parsed.toString());
            		
            		parsed = new StringBuffer();
            		break;
            		
            	case 'H':
            		timeMillis += DateUtils.HOUR_IN_MILLIS * Integer.parseInt(parsed.toString());
            		
            		parsed = new StringBuffer();
            		break;
            		
            	case 'D':
            		timeMillis += DateUtils.DAY_IN_MILLIS * Integer.parseInt(parsed.toString());
            		
            		parsed = new StringBuffer();
            		break;
            		
            	case 'W':
            		timeMillis += DateUtils.WEEK_IN_MILLIS * Integer.parseInt(parsed.toString());
            		
            		parsed = new StringBuffer();
            		break;
            		
            	default:
            		try {
            			// A character counts as a digit only if parseInt accepts it alone; any
            			// other character is skipped.
            			String tems = String.valueOf(c);
            			Integer.parseInt(tems);
            			parsed.append(c);
            		} catch (Exception e) {
            			//not a digit, skip it
            		}
            		break;
        	}
        	
        	i++; 
        }
        
        return(timeMillis);
	}
	
	/**
	 * Units are taken largest first, each taking the quotient and leaving the remainder, and zero
	 * units are left out. T is always written before hours, so 93600000 gives "P1DT2H", while 0 or
	 * a negative value gives "PT".
	 */
	private static String formatDuration(long timeMillis) {
		String result = null;

		long ltot = timeMillis;
		long umult[] = {DateUtils.WEEK_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS};
		char uchars[] = {'W', 'D', 'H', 'M', 'S'};
		
		StringBuffer durationString = new StringBuffer();
		durationString.append('P');
		
		for (int i=0; i<umult.length; i++) {
			int period = (int)(ltot / umult[i]);
			ltot %= umult[i];
			
			//time part designator
			if (i == 2) {
				durationString.append('T');
			}
			
			if (period > 0) {
				durationString.append(period).append(uchars[i]);
			}
		}
		
		result = durationString.toString();
		
		return(result);
	}
	
}
