/*
 * Background service that watches the contacts and calendar-event providers and records each
 * change for later sync. onCreate stores the running service in a static field and, unless a sync
 * is running, calls registerObservers. The static registerObservers and unregisterObservers can be
 * called from elsewhere around syncs, and both return early until onCreate has set serviceRunning.
 * Static flags track whether each observer is registered, so repeated calls do not add it twice.
 * The first start command also runs an existing-media step when selective backup is on, guarded by
 * a static flag and a stored preference.
 */
package app.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;

public class PimChangeService extends Service {

		
	/**
	 * Set in onCreate. The static methods and both observers use it as their Context, so they
	 * depend on onCreate having run first.
	 */
	static PimChangeService service;
	/**
	 * Enclosing object for the inner observer classes, so inside them PimChangeService.this is
	 * this instance, not the running service.
	 */
	private static PimChangeService instance=new PimChangeService();
	private static boolean contactObserverRegistered = false;
	private static boolean appointmentObserverRegistered = false;
	private static ContactObserver contactObserver;
	private static AppointmentObserver appointmentObserver;
	private static boolean serviceRunning=false;
	/**
	 * Process-wide guard so checkExistingMedia does its work at most once per process, even though
	 * both start callbacks call it.
	 */
	private static boolean existingMediaChecked=false;
		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// The default onStartCommand calls onStart, which also calls checkExistingMedia. The
		// static flag turns that second call into a no-op.
		int res = super.onStartCommand(intent, flags, startId);
		checkExistingMedia();
		return res;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		checkExistingMedia();
	}
	
	private void checkExistingMedia()
	{
		if (existingMediaChecked)
			return;
		
		// Set before the setting checks, so later starts skip this method even when selective
		// backup is off.
		existingMediaChecked=true;
		
		// Just check if media is selected to sync, if not present, do nothing
		if (!AppConfig.getBoolean("SelectiveBackup", false))
			return;
	    	    
        SharedPreferences pref = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE); 

        // Just check if already checked in the past...
        if (pref.getBoolean("existing_media_detected", false))
        	return; 
        
		// Uses the static service reference from onCreate as its context.
		MediaStateStore imst = MediaStateStore.getInstance(PimChangeService.service);
	  
		// Constructed only for the work its constructor does, and no reference is kept. The
		// preference written below stops this step from running again after a restart.
		new ExistingMediaUnmarker(PimChangeService.this, imst);
		
		// Mark media check as done
		SharedPreferences.Editor ed = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit();
    	ed.putBoolean("existing_media_detected", true);
    	ed.commit();
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		service=this;
		serviceRunning=true;
		// Observers and other callers read syncRunning from this shared object, so it is created
		// here if no caller has made it yet.
		if (SyncContext.instance==null)
			SyncContext.instance = new SyncContext();
				
		
		// Register the observers unless a sync is running
		if (!SyncContext.instance.syncRunning) {
			
			PimChangeService.registerObservers();
		}
		else {
			return;
		}
		
		
	}
	
	@Override
	public void onDestroy() {
		
		// clean up contactchangeObserver
		if (PimChangeService.contactObserver != null) {
			AppLogger.writeTrace("Contacts Content Observer shutting down...");
			// Unregisters without checking the registered flags; resets them so the next create registers again.
			getContentResolver().unregisterContentObserver(contactObserver);
			contactObserverRegistered = false;
		}
		
		// clean up appointmentChangeObserver
		if (PimChangeService.appointmentObserver != null) {
			AppLogger.writeTrace("AppointmentsContentObserver shutting down...");
			getContentResolver().unregisterContentObserver(appointmentObserver);
			appointmentObserverRegistered = false;
		}
		// Cleared so that registerObservers and unregisterObservers do nothing once the service is
		// gone.
		serviceRunning=false;
		super.onDestroy();
	}
	

	/**
	 * Public method to keep completely checks separated from the service creation
	 * method.
	 */
	public static void registerObservers() {
		
		// Don't register observers if we are not running...
		if (!serviceRunning)
			return;
		
		UpdateNotifier.getInstance();
		UpdateNotifier.initStatistics(service);
		
		// Check if contact sync is selected...
		if (SyncStatusChecker.isContactsSyncActive(service)) {

			// The flag stops repeated calls from registering twice. The observer object itself is
			// created once and reused.
			if(!contactObserverRegistered){

				if (contactObserver==null)
					contactObserver = instance.new ContactObserver();
			
				AppLogger.writeTrace("Contact Content Observer starting...");

				// Drops any earlier registration of the same observer before adding it. Passing
				// true for notifyForDescendants also reports changes under child URIs of the
				// contacts URI.
				service.getContentResolver().unregisterContentObserver(contactObserver);
				service.getContentResolver()
						.registerContentObserver(
							Uri.parse("content://com.android.contacts/contacts"),
							true,
							contactObserver);
				contactObserverRegistered = true;
			}
		}

		// Check if appointment sync is selected...
		if (SyncStatusChecker.isAppointmentsSyncActive(service)) {

			// Same pattern as the contact observer, on the events URI supplied by
			// AndroidAppointmentDB.
			if(!appointmentObserverRegistered) {
				if (appointmentObserver==null)
					appointmentObserver = instance.new AppointmentObserver();
			
			
				AppLogger.writeTrace("Appointment Content Observer starting...");

				service.getContentResolver().unregisterContentObserver(
						appointmentObserver);
				service.getContentResolver().registerContentObserver(
						AndroidAppointmentDB.getEventsUri(), true,
						appointmentObserver);
				appointmentObserverRegistered = true;
			}
		}
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
		AppLogger.writeTrace("onUnbind PIMChangeListener");
		return super.onUnbind(intent);
	}
	
	/**
	 * Public method to keep completely checks separated from the service creation
	 * method.
	 */
	public static void unregisterObservers() {
		
		// Don't unregister observers if we are not running...
		if (!serviceRunning)
			return;
		
		if (service == null) {
			AppLogger.writeTrace("context: " + service);
			return;
		}

		if (service.getContentResolver() == null) {
			AppLogger.writeTrace("context.getContentResolver(): " + service.getContentResolver());
			return;
		}
		
		// Unregister contact change observer
		if (PimChangeService.contactObserver != null&& contactObserverRegistered) {
			AppLogger.writeTrace("Contacts Content Observer shutting down...");
			AppLogger.writeTrace("contactsContentObserver: " + contactObserver);
			service.getContentResolver().unregisterContentObserver(contactObserver);
			contactObserverRegistered = false;
		}

		// Unregister appointment change observer
		if (PimChangeService.appointmentObserver != null && appointmentObserverRegistered) {
			AppLogger.writeTrace("Appointments Content Observer shutting down...");
			service.getContentResolver().unregisterContentObserver(appointmentObserver);
			appointmentObserverRegistered = false;
		}
        AppLogger.writeTrace("Stop Content Observer");
	}

	/**
	 * Method class in charge of recording contact change events
	 * 
	 * @see ContentObserver
	 */
	public final class ContactObserver extends ContentObserver 
	{
		/**
		 * With a null Handler, onChange is called directly and is not posted to a Handler.
		 */
		public ContactObserver() {
			super(null);
		}

		
		@Override
		public final void onChange(boolean selfChange) 
		{
			// Serializes overlapping notifications on this observer, so a settings request and a
			// change record finish before the next notification starts.
			synchronized(this){
				AppLogger.writeTrace("CONTACT OBSERVER NOTIFIED! CONTACT DATABASE CHANGED!");
	
				ContactChangeSync changeSync = new ContactChangeSync(service);
				
				if (SyncContext.instance==null)
					SyncContext.instance = new SyncContext();
	
				// A settings retrieve starts only when no sync is running and shouldSkipSync,
				// given the Wi-Fi state, does not ask to skip. The change is recorded in every
				// case.
				if (!SyncContext.instance.syncRunning) {
					if (!ContactChangeSync.shouldSkipSync(SsoPreferences.isWifiConnected(service))) {
						
						AppLogger.writeTrace("Performing Settings retrieve from Data change listener");
						
						SsoPreferences.getAppVersionName(service);
						
						// Call settings retrieve
						final HttpRequestTask httpRequestTask = new HttpRequestTask(service, new SyncStatusChecker(PimChangeService.this));
						httpRequestTask.execute();
					}
				}
				
				changeSync.recordChange();
				super.onChange(selfChange);
			}
		}
	}

	/**
	 * Method class in charge of recording appointment change events
	 * 
	 */
	final class AppointmentObserver extends ContentObserver {
		
		public AppointmentObserver() {
			super(null);
		}

		@Override
		public final void onChange(boolean selfChange) 
		{
			AppLogger.writeTrace("APPOINTMENT OBSERVER NOTIFIED! APPOINTMENT DATABASE CHANGED!");
			// Unlike the contact observer, this records the change directly, with no sync check,
			// no settings request and no lock.
			AppointmentChangeSync appointmentSync = new AppointmentChangeSync(service);
			appointmentSync.recordChange();
            super.onChange(selfChange);
		}
	};
}
