/*
 * Shared holder for the state of a sync run, reached through the static instance field. attach
 * supplies the context, progress listener and trigger handler, and must be called before
 * startSync, which refuses to run until prepared. startSync creates the SyncML client once, starts
 * a sync thread and posts a notification. finishSync clears the running flag, cancels that
 * notification and re-enables the sync trigger. PimChangeService reads syncRunning to hold back
 * observer registration while a sync runs.
 */
package app.sync;

import android.content.ContextWrapper;
import android.support.v4.app.NotificationManagerCompat;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.models.SyncConfiguration;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Hashtable;

public final class SyncContext {
	
	/**
	 * Created lazily by callers such as PimChangeService; this class never assigns it.
	 */
	public static SyncContext instance;
	private ProgressListener progressListener;
	private ContextWrapper context;
	private AndroidSyncThread syncThread;
	private SyncTriggerHandler triggerHandler;
	private boolean prepared;
	public SyncMLClient client;	
	// True if sync is already running, false otherwise.
	public boolean syncRunning;
	public int syncType;
	public int bigOperationFlag;
	private long syncStartTime;
	
	
	public SyncContext() {
		 this.syncStartTime=0;
		// These static setters choose which classes the core library's factories build.
		StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
		DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);
		prepared = false;		
	}

	
	/**
	 * Call this after each start.   
	 * @param _pl
	 * @param _sh
	 */
	public void attach(final ContextWrapper _context, final ProgressListener _pl, final SyncTriggerHandler _sh) {
		context = _context;
		
		// Carries progress over when a listener is replaced. For example, an old listener at 40 of
		// 100 makes the new one start at 40 of 100.
		if (progressListener != null && _pl != null) {
			
			_pl.setCurrentProgressValue(progressListener.getCurrentProgressValue());
			_pl.setProgressMaximum(progressListener.getProgressMaximum());
		}	
		
		progressListener = _pl;
		triggerHandler = _sh;
		
		prepared = true;
		
		// After a reattach, an existing client works with the new listener and trigger handler.
		if (client != null) {
			client.setProgressListener(progressListener);
			client.setSyncTriggerHandler(triggerHandler);
		}
	}
	
	
	/**
	 * Start synchronization
	 */
	public void startSync(final SyncConfiguration conf) {
		AppLogger.writeTrace("SYNCHER: STARTING SYNC.");
		// start performance metric
		final long startTime = System.currentTimeMillis();
		
		// start logging performance metrics
		SyncCallback.performanceLogging=true;
		SyncCallback.logPerformance("START_OF_SYNC");

		// Recorded before the abort and running checks, so a rejected call still overwrites these
		// fields.
		syncType = conf.getType();
		bigOperationFlag = conf.getIsBigOperation();
		
        // Stop if the trigger handler reports an aborted sync
		if (triggerHandler != null && triggerHandler.isSyncAborted()) {

			// Returns before syncRunning is set, so an aborted sync leaves the flag unchanged.
			return;
		}
		
		if (syncRunning || (!prepared)) {
			AppLogger.writeTrace("SYNCHER: SYNC IS ALREADY RUNNING OR NOT PREPARED CORRECTLY.");
			return;
		}
		
		// Set before the thread starts, so any further startSync during this run is rejected.
		syncRunning = true;
		
		// Built only on the first sync. Later syncs reuse it and receive new listeners only
		// through attach.
		if (client == null) {
			client = new SyncMLClient(
					new Base64CryptoHandler(),
					null, 
					new OkHttpTransport(context),
					new SsoPreferences(context),
					new SyncDbRouter(context),
					progressListener,
					triggerHandler,
					null,
					null,
					context);
		}
	
		syncThread = new AndroidSyncThread(
				client,
				conf.isRefreshSync(),
				context, 
				conf.isHasAlreadyLoadedSettings(),
				syncType,
				conf.getTypeOfTrigger(),
				startTime,
				conf.getNoOfAutoRetry(),
				conf.getFallback());
		syncThread.start();	

		// Show the sync-in-progress notification
		final String notificationText = AppConfig.getResourceString(R.string.notification_text);
		final String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
		
		Hashtable syncNotifData = null;
		// When syncType is 3, the notification carries screensync_is_manual=true. Every other type
		// passes null extras.
		if (syncType==3) {
			
			syncNotifData = new Hashtable();
			syncNotifData.put("screensync_is_manual", true);
		}
		
		// The notification id 6723782 must match the one finishSync cancels.
		SsoPreferences.showNotificationWithExtras(android.R.drawable.stat_notify_sync, 
				context, 6723782, notificationTitle, notificationText, AutoSyncScreen.class, syncNotifData);
	}
	
	
	/**
	 * Finish sync
	 * @param _context 
	 */
	public void finishSync(final ContextWrapper _context) {
		AppLogger.writeTrace("SYNCHRONIZATION MARKED AS FINISHED! ready for next...");
		// Stop logging performance metrics
		SyncCallback.logPerformance("END_OF_SYNC");
		SyncCallback.performanceLogging=false;
		// Clear the notification (if any)
		if (_context != null) {
			final NotificationManagerCompat nmCompat = NotificationManagerCompat.from(_context.getApplicationContext());
			try {
				// Failures while cancelling are ignored, so the running flag below is still
				// cleared.
				nmCompat.cancel(6723782);
			}
			catch (final Exception ex) {
			}
		}
		this.syncRunning = false;
		try {
			// An IllegalStateException from the client lookup is ignored, because the sync is
			// already marked finished.
			if (SyncMLClient.getInstance().getSyncTriggerHandler() != null) {
				SyncMLClient.getInstance().getSyncTriggerHandler().enableSyncTrigger(_context);
			}
		}
		catch (final IllegalStateException ex){
		}
	}
}
