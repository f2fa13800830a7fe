/*
 * Connects SyncML sync items to the Android calendar provider: it lists local events for upload,
 * detects changes by comparing event hashes with a hash table, and applies server commands as
 * inserts, updates and deletes on events and their reminders. The constructor picks a fallback
 * calendar, and init() must open the hash store before any method that touches hashStore runs. For
 * a full refresh from the server, removeAllItems() deletes non-Google events and fills the
 * title-to-calendar maps. The following processItems() call then uses those maps in add() and
 * clears them when its loop ends.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;
import com.cylevan.o3sis.ScreenAuthWaiting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class contains all functions which are needed to update the
 * appointments on the mobile device
 * 
 */
public final class AndroidAppointmentDB implements ItemDBHandler
{

	/**
	 * Shared column and URI names for the calendar provider; getColumns() and getEventsUri() hand
	 * them to other classes.
	 */
	private static final CalendarContractSchema COLUMNS = new CalendarContractSchema();
	private ContentResolver cr;
	private Context context;
	private HashDbAdapter hashStore;
	/**
	 * Filled only by removeAllItems(): event title to calendar id, so a re-added event returns to
	 * the calendar it was deleted from.
	 */
	private Hashtable<String, String> calendarIdsByTitle = new Hashtable<String, String>();
	/**
	 * Calendar ids of Google events that removeAllItems() kept in place; add() uses it to skip
	 * re-creating them.
	 */
	private Vector<String> googleCalendarIds = new Vector<String>();
	/**
	 * Fallback target calendar for add(); stays -1 when the constructor finds no calendar, which
	 * makes add() refuse every item.
	 */
	private int defaultCalendarId = -1;
	private SyncTriggerHandler syncTriggerHandler;

	public static CalendarContractSchema getColumns(){
		return COLUMNS;
	}
	
	public AndroidAppointmentDB(ContextWrapper context) {
		this.context = context;
		this.cr = context.getContentResolver();		
	   //Choose one calendar ID where we search the appointments.
		// calendar priority: 1. Google Calendar 2. Other Calendars 
	   int calendarId = -1;
	   String[] proj = new String[] {
			   COLUMNS.idColumn
	   };
	   // Only visible calendars of the "com.google" account type are considered first; the first
	   // such row wins.
	   String selection = COLUMNS.accountTypeColumn + "=? AND " + COLUMNS.visibleField + "=?";
	   String[] args = new String[]{"com.google", "1"};
	   Cursor calendarCursor = context.getContentResolver().query(COLUMNS.calendarsUri, proj, selection, args, null);
	   if(calendarCursor != null){
		   if (calendarCursor.moveToFirst()) {
			   calendarId = calendarCursor.getInt(0);
			   AppLogger.writeTrace("Use as defaultCalendar a Google calendar with ID: "+calendarId);
		   }
		   calendarCursor.close();
	   }
	   if(calendarId == -1){
		   // No Google calendar was found, so the first entry of the general calendar list is
		   // used, its label being parsed as the numeric id.
		   List<AccountInfo> allCalendars = ScreenAuthWaiting.AccountActivationCallback.queryCalendars(context.getContentResolver());
		   if(allCalendars.size() > 0){
			   calendarId = Integer.parseInt(allCalendars.get(0).label);
			   AppLogger.writeTrace("Use as defaultCalendar a NON-Google calendar with ID: "+calendarId);
		   }
	   }
	   defaultCalendarId = calendarId;
	}

	public final boolean add(SyncItem si) {
		String data = String.valueOf(si.m_Data);

		// The vCalendar text becomes provider columns, possibly including reminder method and
		// minutes that belong to a separate table.
		ContentValues values = EventConverter.parseEvent(data);
		
		//check if the new Appointment should be added to the default calendar or to one of the user's selected calendars
		int calendarId = defaultCalendarId;
		if (calendarIdsByTitle.size() > 0){
			String title = values.getAsString(COLUMNS.titleColumn);
			String selectedId = null;
			if (title != null){
				selectedId = calendarIdsByTitle.get(title);
			}
			if (selectedId == null){
				calendarId = defaultCalendarId;
			}else{
				calendarId = Integer.parseInt(selectedId);
			}
			// An item whose title belongs to an event kept in a Google calendar is not re-added,
			// because removeAllItems left those events in place.
			if (selectedId != null && googleCalendarIds.contains(String.valueOf(calendarId))){
				return false;
			}
		}

		if(calendarId == -1){
			AppLogger.writeTrace("User has not selected default calendar nor calendar to sync. Cannot add the new appointment");
			return false;			
		}

		boolean hasAlarm = false;
		ContentValues valuesReminder = null;
		// Reminder columns are moved into their own ContentValues because the events table does
		// not accept them; they are inserted after the event id is known.
		if (values.containsKey(COLUMNS.hasAlarmColumn) && values.getAsInteger(COLUMNS.hasAlarmColumn).intValue()>0){
			hasAlarm = true;
			valuesReminder = new ContentValues();
			valuesReminder.put(COLUMNS.methodColumn, values.getAsInteger(COLUMNS.methodColumn));
			valuesReminder.put(COLUMNS.minutesColumn, values.getAsInteger(COLUMNS.minutesColumn));
			values.remove(COLUMNS.methodColumn);
			values.remove(COLUMNS.minutesColumn);
		}
		try {
			values.put(COLUMNS.calendarIdColumn, new Integer(calendarId));
			Uri insertedEventUri = cr.insert(COLUMNS.eventsUri, values);
			// The new event id is the last path segment of the returned URI, e.g. ".../events/42"
			// gives 42, and it becomes the item's client id.
			int id = Integer.parseInt(insertedEventUri.getLastPathSegment ());
			si.m_ClientID = String.valueOf(id);

			if(hasAlarm){				
				valuesReminder.put(COLUMNS.eventIdColumn, new Integer(id));
				cr.insert(COLUMNS.remindersUri, valuesReminder);
			}

			// isNew is true, so a fresh hash row is inserted; a hash of 0 makes updateHash()
			// compute it from the stored event.
			updateHash(si.m_ClientID, true, si.m_hashCode);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.writeTrace("ADD FAILED: "+e);
			return false;
		}

	}

	public final boolean mov(SyncItem si) {
		return true;
	}

	public final boolean upd(SyncItem si) {
		String data = String.valueOf(si.m_Data);
		
		ContentValues values = EventConverter.parseEvent(data);
		
		boolean hasAlarm = false;
		ContentValues valuesReminder = null;
		// Same reminder split as in add(), so the event update carries only event columns.
		if (values.containsKey(COLUMNS.hasAlarmColumn) && values.getAsInteger(COLUMNS.hasAlarmColumn).intValue()>0){
			hasAlarm = true;
			valuesReminder = new ContentValues();
			valuesReminder.put(COLUMNS.methodColumn, values.getAsInteger(COLUMNS.methodColumn));
			valuesReminder.put(COLUMNS.minutesColumn, values.getAsInteger(COLUMNS.minutesColumn));
			values.remove(COLUMNS.methodColumn);
			values.remove(COLUMNS.minutesColumn);
		}
		
		Uri uri = Uri.withAppendedPath(COLUMNS.eventsUri, si.m_ClientID);
		cr.update(uri, values, null, null);
		if(hasAlarm){
			uri = COLUMNS.remindersUri;
			String where = COLUMNS.eventIdColumn + "=?";
			String[] args = new String[] { si.m_ClientID };
			// an alarm the event had none of gets its reminder row
			if (cr.update(uri, valuesReminder, where, args) == 0) {
				valuesReminder.put(COLUMNS.eventIdColumn, Integer.valueOf(si.m_ClientID));
				cr.insert(uri, valuesReminder);
			}
		}else{
			uri = COLUMNS.remindersUri;
			// No alarm in the incoming data, so any reminders left on the event are removed.
			cr.delete(uri, COLUMNS.eventIdColumn + "=?", new String[] { si.m_ClientID });
		}
		// Passing 0 forces the hash to be recomputed from the event as it now stands in the
		// provider.
		updateHash(si.m_ClientID, false, 0); 
		return true;
	}

	public final boolean del(SyncItem si) {
		int cnt; 
		
		Uri uri = ContentUris.withAppendedId(COLUMNS.eventsUri,Long.parseLong(si.m_ClientID));
		
		// The hash row is removed only when the provider reports at least one deleted row;
		// otherwise the item reports failure and its hash stays.
		cnt=cr.delete(uri, null, null);
		
		if(cnt>0){
			int id = Integer.parseInt(si.m_ClientID);
			hashStore.database.delete("O3SISAppointmentHashes", "conID=?", new String[]{String.valueOf(id)});
			return true;
		}
		return false;
	}

	/**
	 * Runs each pending item whose processItem flag is set and that is not yet done: command 1
	 * adds, 2 updates, 3 deletes, 4 moves, anything else fails.
	 */
	public final void processItems(Vector processItems) {
		Enumeration processItemsEnum = processItems.elements();

		while (processItemsEnum.hasMoreElements())
		{
			ProcessItem processItem = (ProcessItem) processItemsEnum.nextElement();
			SyncItem si = processItem.syncItem;
				
			if (!processItem.processItem || processItem.done){
				AppLogger.writeTrace(processItem.source+" not processed or done");
				continue;
			}

			boolean success = false;

			if (si.m_Command == 1) 
			{	
				if (si.m_Data == null) 
				{
					// An add without data is skipped without being marked done or counted in the
					// progress.
					continue;
				}
				success = add(si);
			}
			else if (si.m_Command == 2) 
			{
				success = upd(si);
			}
			else if (si.m_Command == 3) 
			{
				success = del(si);
			}
			else if (si.m_Command == 4) 
			{
				success = mov(si);
			}else{
				// should not happen
				success=false;
			}

			processItem.success = success;

			SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);

			processItem.done = true;
		}
		
		// The title maps serve only this one pass after removeAllItems(), so later adds fall back
		// to defaultCalendarId.
		calendarIdsByTitle.clear();
		googleCalendarIds.clear();
	}

	public final boolean loadData(SyncItem si) {
		
		// Builds the outgoing vCalendar text and the event's current hash; finalizeItem() later
		// stores that hash so the next change scan sees the event as unchanged.
		String vobj = EventConverter.exportEvent(context, si.m_ClientID);
		
		si.m_hashCode = ScreenAuthWaiting.AccountActivationCallback.getEventHash(si.m_ClientID, cr);
		
		si.m_Data = vobj.toCharArray();
		
		return true;
	}
	
	public final void close(SyncItem si, boolean success, String cid) {
	}

	public void finalizeItem(SyncItem si)
	{
		// Commands 3, 200 and 211 drop the event's hash row; every other command stores the item's
		// hash, recomputed when it is 0.
		if (si.m_Command==3 || si.m_Command==200
				|| si.m_Command==211) 
		{
			int id = Integer.parseInt(si.m_ClientID);
			hashStore.database.delete("O3SISAppointmentHashes", "conID=?", new String[]{String.valueOf(id)});
		}
		else
		{
			updateHash(si.m_ClientID, false, si.m_hashCode); 
		}

	}	
	
	/**
	 * Records an event's hash: new items get a plain insert, existing ones are updated and
	 * inserted only if the update returns false.
	 */
	private void updateHash(String CID, boolean isNew, int hash)
	{
		if (hash==0)
		{
			hash = ScreenAuthWaiting.AccountActivationCallback.getEventHash(CID, cr);
		}
		int id = Integer.parseInt(CID);
		
		// new items are always inserted, existing ones only if the update failed
		boolean ret;
		if (!isNew) 
			ret = hashStore.updateHash(id, hash,"O3SISAppointmentHashes");
		else
			ret = false;
		
		if (!ret) 
		{
			hashStore.insertHash(id, hash,"O3SISAppointmentHashes");
		}
	}
	
	/**
	 * Returns the next chunk of m_Data, at most nbytes long, and advances the read position.
	 * Example: length 10, 4 already read, nbytes 100 gives 6 chars and a position of 10.
	 */
	public char[] read(SyncItem si, long nbytes) {
		
		char[] data = null;
		long bytesLeft = si.m_Data.length - si.m_OverallBytesRead;
		long bytesToRead = (bytesLeft > nbytes) ? nbytes : bytesLeft;
		
		data = new char[(int)bytesToRead];
		System.arraycopy(si.m_Data, (int)si.m_OverallBytesRead, data, 0, (int)bytesToRead);
		si.m_LastBytesRead = bytesToRead;
		si.m_OverallBytesRead += bytesToRead;
		
		return data;
	}

	public boolean write(SyncItem si, char[] data, int nbytes) {
		return true;
	}

	/**
	 * Fetches the abort handler used by the item scans and reopens the hash store, closing any
	 * previous one and ignoring errors from that close.
	 */
	public void init() {
		syncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();
		
		if (hashStore!=null)
		{
			try
			{
				hashStore.database.close();
				hashStore.helper.close();
			}
			catch(Exception e)
			{
				
			}
		}
		hashStore = new HashDbAdapter(context);
		hashStore.open();
		
	}

	public boolean getAllItems(java.util.Vector items, DataStoreItem dsItem) {
		
		// Get list of selected calendarIds
		List<String> calendarIds = ScreenAuthWaiting.AccountActivationCallback.getSelectedCalendarIds(context, cr);
		// Keeps the list non-empty, so the filter below always has at least one calendar id term.
		if(calendarIds.size() <= 0){
			calendarIds.add("-999");
		}
		AppLogger.writeTrace("getAllItems - AndroidAppointmentDB");
		AppLogger.writeTrace("deleteAllHashes");
		// A full listing starts from an empty hash table; rows are written again as items are
		// finalized or added.
		hashStore.database.delete("O3SISAppointmentHashes", null, null);
		
		// 2592000 seconds is 30 days, so only events starting within the last 30 days or later are
		// listed.
		long startDate = System.currentTimeMillis() - 2592000*1000L;
		Cursor c;
		String[] args;
		if(COLUMNS.deletedColumn == null){
			args = new String[calendarIds.size()+1];
		}else{
			args = new String[calendarIds.size()+2];
		}
		// index of the first calendar id argument
		int firstCalendarArg = (COLUMNS.deletedColumn == null) ? 1 : 2;
		StringBuffer sb = new StringBuffer();
		sb.append(COLUMNS.dtStartColumn).append(" > ?");
		args[0] = String.valueOf(startDate);
		if(COLUMNS.deletedColumn != null){
			sb.append(" AND ").append(COLUMNS.deletedColumn).append(" = ?");
			args[1] = "0";
		}		
		
		sb.append(" AND ( ");
		int j=0;
		for(j=0; j<calendarIds.size()-1; j++){
			sb.append(COLUMNS.calendarIdColumn).append(" = ? OR ");
			args[j+firstCalendarArg] = calendarIds.get(j);				
		}
		sb.append(COLUMNS.calendarIdColumn).append(" = ? )");
		args[args.length-1] = calendarIds.get(calendarIds.size()-1);		
		String filter =  sb.toString();
		String[] projection = {COLUMNS.idColumn, COLUMNS.calendarIdColumn, COLUMNS.dtStartColumn};
		
		c = cr.query(COLUMNS.eventsUri, projection, filter, args, null);
		AppLogger.writeTrace("found "+c.getCount()+" events");
 
		while (c.moveToNext()) {

			if (syncTriggerHandler.isSyncAborted())
			{
				AppLogger.writeTrace("sync is aborted while processing getAllItems - AndroidAppointmentDB");
				// An abort closes the hash store, so init() must run again before the next sync.
				finish();
				return false;
			}

			int n = c.getColumnIndex("_id");

			if (n >= 0) 
			{
				int id = c.getInt(n);
				
				// Every listed event is sent as command 1 with its event id as client id.
				SyncItem si = new SyncItem(1, String.valueOf(id), "text/x-vcalendar", 2L, this);
				items.add(si);
			}
		}
		c.close();
		AppLogger.writeTrace("getAllItems DONE!");
		return true;
	}

	public boolean getChangedItems(java.util.Vector items) {
		
		// Get list of selected calendarIds
		List<String> calendarIds = ScreenAuthWaiting.AccountActivationCallback.getSelectedCalendarIds(context, cr);
		if(calendarIds.size() <= 0){
			calendarIds.add("-999");
		}
		AppLogger.writeTrace("getChangedItems - AndroidAppointmentDB");
		SyncItem syncItem = null;

		Hashtable<Integer, Integer> currentEvents = new Hashtable<Integer, Integer>();
		long startDate = System.currentTimeMillis() - 2592000*1000L;
		
		Cursor c;
		String filter;
		// Same 30-day and calendar filter as getAllItems() but without the deleted column: args[0]
		// holds the date and args[1..n] the n calendar ids, e.g. ids 5 and 7 give start, "5", "7".
		String[] args = new String[calendarIds.size()+1];
		args[0] = String.valueOf(startDate);
		StringBuffer sb = new StringBuffer();
		sb.append(COLUMNS.dtStartColumn).append(" > ?");
		sb.append(" AND ( ");
		int j=0;
		for(j=1; j<calendarIds.size(); j++){
			sb.append(COLUMNS.calendarIdColumn).append(" = ? OR ");
			args[j] = calendarIds.get(j-1);				
		}
		sb.append(COLUMNS.calendarIdColumn).append(" = ? )");
		args[calendarIds.size()] = calendarIds.get(calendarIds.size()-1);	
	
		filter =  sb.toString();
		
		AppLogger.writeTrace("Calculating all current events' hashes");
		
		//Calculate all current events' hashes
		c = cr.query(COLUMNS.eventsUri, null, filter, args, null);		
		// First pass: current hash of every matching event, keyed by event id.
		while (c.moveToNext()) {		
			int eventId = c.getInt(c.getColumnIndex(COLUMNS.idColumn));
			int hash = ScreenAuthWaiting.AccountActivationCallback.getEventHash(String.valueOf(eventId), cr);
			currentEvents.put(eventId, hash);
		}		
		c.close();
		AppLogger.writeTrace("all current events' hashes calculation finished");

		Enumeration<Integer> keys = currentEvents.keys();
		Hashtable<Integer, String> changedEvents = new Hashtable<Integer, String>();
		
		AppLogger.writeTrace("Finding all updated/added events");
		
		//Find all updated/added events
		while (keys.hasMoreElements()) {
			
			if (syncTriggerHandler.isSyncAborted())
			{
				finish();
				return false;
			}
			
			Integer key = keys.nextElement();
			int hash = currentEvents.get(key).intValue();
			int oldHash = hashStore.getHash(key.intValue(), "O3SISAppointmentHashes");
			
			// A stored hash of -1 marks the event as new, a current hash of -1 as deleted, and any
			// other difference as updated; equal hashes are not reported.
			if(oldHash != hash){
				
				if(oldHash == -1){
					changedEvents.put(key, "ADD");
					AppLogger.writeTrace("event Id = "+ key+" is added");
				}else if(hash == -1){
					changedEvents.put(key, "DEL");
					AppLogger.writeTrace("event Id = "+ key+" is marked as deleted");
				}else{
					changedEvents.put(key, "UPD");
					AppLogger.writeTrace("event Id = "+ key+" is updated");
				}
			}
		}
		AppLogger.writeTrace("Finding all updated/added events has finished");
		
		AppLogger.writeTrace("Finding all deleted events");
		
		//Find all deleted events
		Cursor dbKeyCursor = hashStore.queryAll("O3SISAppointmentHashes");
		while (dbKeyCursor.moveToNext()) {
			if (syncTriggerHandler.isSyncAborted())
			{
				dbKeyCursor.close();
				finish();
				return false;
			}
			int id = dbKeyCursor.getInt(dbKeyCursor.getColumnIndex("conID"));			
			if(currentEvents.get(id) == null){
				changedEvents.put(id, "DEL");	
				AppLogger.writeTrace("event Id = "+ id+" is deleted");
			}
		}
		dbKeyCursor.close();
		
		AppLogger.writeTrace("Finding all deleted events has finished");
		
		try{
					
			// now we have all changed events in changedEvents, if there are any

			keys = changedEvents.keys();

			while (keys.hasMoreElements()) {
				
				if (syncTriggerHandler.isSyncAborted())
				{
					finish();
					return false;
				}
				
				Integer key = keys.nextElement(); 
				String action = changedEvents.get(key);
				
				// DEL, ADD and UPD become commands 3, 1 and 2, matching the numbers processItems()
				// dispatches on.
				if (action.equals("DEL")) {
					syncItem = new SyncItem(3, String.valueOf(key), "text/x-vcalendar", 2L, this);
				}else if (action.equals("ADD")){
					syncItem = new SyncItem(1, String.valueOf(key), "text/x-vcalendar", 2L, this);
				}else if(action.equals("UPD")){
					syncItem = new SyncItem(2, String.valueOf(key), "text/x-vcalendar", 2L, this);
				}
				
				AppLogger.writeTrace("Appointment ID "+key.intValue()+" WILL BE INCLUDED IN THIS SYNC WITH ACTION "+action);
				items.addElement(syncItem);
			}
			
			AppLogger.writeTrace("getChangedItems DONE!");
			return true;
		}
		catch(Exception w){
			return false;
		}

	}

	@Override
	public boolean open(SyncItem si, String ID, String Type) {
		return false;
	}
	
	public long getOverallLength(SyncItem si, boolean dataOnly) {
		// Both branches return the full data length.
		if (dataOnly)
			return si.m_Data.length;
		else
			return si.m_Data.length;
	}
	
	/**
	 * Closes the hash store; after this, methods that use hashStore need init() first.
	 */
	public void finish() {
		try
		{
			hashStore.database.close();
			hashStore.helper.close();
		}
		catch(Exception e)
		{
			
		}
	}

	@Override
	public void closeStreams() {		
	}

	@Override
	public void notifyEvent(int event, int source, int target, Object add1, Object add2) {
	}

	@Override
	public void removeAllItems() {
		calendarIdsByTitle.clear();
		googleCalendarIds.clear();
		
		// Same 30-day start window as the item scans, but across all calendars.
		long startDate = System.currentTimeMillis() - 2592000*1000L;
		
		StringBuffer where = new StringBuffer();
	    where.append(COLUMNS.dtStartColumn);
	    where.append(" >?");
		
		Cursor childCursor= context.getContentResolver().query(
				COLUMNS.eventsUri,
				new String[] {
						COLUMNS.idColumn,
						COLUMNS.titleColumn,
						COLUMNS.calendarIdColumn,
						COLUMNS.accountTypeColumn,
						COLUMNS.dtStartColumn
				},
				where.toString(), 
				new String[]{String.valueOf(startDate)},null);
		// Only events with a title are considered. Google calendar events are kept, and their
		// calendar ids and titles (unless a deleted event has the title) are remembered so add()
		// can skip them. Every other event is deleted, and its title is mapped to its calendar
		// for re-adding.
		if (childCursor.getCount() > 0){
			ArrayList<String> idToDelete = new ArrayList<String>();
	    	while (childCursor.moveToNext()) {             
	    		String type = "";
	    		String eventId = childCursor.getString(0);
	    		
	    		String title = childCursor.getString(1);
	    		String calId = "";
	    		if (title != null){
	    			calId = childCursor.getString(2);
	    			type = childCursor.getString(3);
	    		}else{
	    			continue;
	    		}	    		
	    		// Do not delete the entries in the google calendar.
	    		if ("com.google".equalsIgnoreCase(type)){
	    			googleCalendarIds.add(calId);
	    			if (!calendarIdsByTitle.containsKey(title)) {
	    				calendarIdsByTitle.put(title, calId);
	    			}
	    			continue;
	    		}else{
	    			idToDelete.add(eventId);
	    			calendarIdsByTitle.put(title, calId);
	    		}
	    	}
	    	// Deletion starts only once the scan has finished, each event removed through its own
	    	// URI.
	    	for(String id : idToDelete){
	    		Uri deleteUri = Uri.withAppendedPath(COLUMNS.eventsUri, id);	    		
	    		context.getContentResolver().delete(deleteUri, null, null);
	    		AppLogger.writeTrace("Deleting event with Id = "+id);
	    	}
		}	    
    	childCursor.close();
    	
    	AppLogger.writeTrace("Number of deleted events = "+0);
	}

	public static Uri getEventsUri(){
		return COLUMNS.eventsUri;
	}

}
