/*
 * Runs as a foreground Android service that decides, on a worker thread, whether a background sync
 * may start and, if it may, posts it to SyncHandler as a message. Each start command acquires a
 * partial wake lock and spawns SyncStartThread, which calls handleCommand. handleCommand copies
 * the intent extras into instance fields and picks one of four paths: isSas, timed retry, auto
 * sync, or confirmation by the user. Their checks can block that thread on latches, waiting for a
 * dialog answer or an authentication SMS. Receivers, a 30 second timeout runnable or onDestroy
 * release those latches, and the service also keeps the abort flag and progress counters that the
 * sync engine reads and writes through its trigger and progress interfaces.
 */
package app.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;
import com.cylevan.o3sis.ScreenAuthWaiting;
import com.cylevan.o3sis.ScreenMain;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class  SyncService extends android.app.Service implements SyncTriggerHandler, ProgressListener
{
	/**
	 * TRIGGER_ORIGIN is the intent extra key that names who started the sync, and the ORIGIN_
	 * constants are its values; handleCommand stores ORIGIN_UNKNOWN when the extra is missing.
	 */
	public static final String TRIGGER_ORIGIN    					= SyncService.class.getName() + ".TRIGGER_ORIGIN";
	public static final String ORIGIN_CONTACT_OBSERVER    			= SyncService.class.getName() + ".ORIGIN_CONTACT_OBSERVER";
	public static final String ORIGIN_CALENDAR_OBSERVER   			= SyncService.class.getName() + ".ORIGIN_CALENDAR_OBSERVER";
	public static final String ORIGIN_SYNC_TRY_AGAIN      			= SyncService.class.getName() + ".ORIGIN_SYNC_TRY_AGAIN";
	public static final String ORIGIN_SYNC_BACKLIGHTMANAGER 		= SyncService.class.getName() + ".ORIGIN_SYNC_BACKLIGHTMANAGER";
	static String ORIGIN_UNKNOWN             					= SyncService.class.getName() + ".ORIGIN_UNKNOWN";
	
	/**
	 * Key of the boolean answer in an ACTION_USER_DECISION local broadcast; UserDecisionReceiver
	 * reads it with false as the default.
	 */
	public final static String EXTRA_USER_DECISION					= SyncService.class.getName() + ".EXTRA_USER_DECISION";

	public final static String ACTION_USER_DECISION					= SyncService.class.getName() + ".ACTION_USER_DECISION";

	/**
	 * Static and shared by ReadSmsReceiver, AuthTimeoutRunnable and retrySeamlessAuth;
	 * retrySeamlessAuth resets it to false before each authentication attempt.
	 */
	private static boolean authSuccess                    = false;

	/**
	 * Set only by ReadSmsReceiver; the timeout runnable reports a failure and releases the latch
	 * only while this is still false.
	 */
	private static boolean smsReceived = false;

	private static String TAG = SyncService.class.getName();
	
	private final static String PARTIAL_WAKE_LOCK_TAG        		= SyncService.class.getName() + ".PARTIAL_WAKE_LOCK_TAG";
	/**
	 * Not reference counted, so the acquire in every onStart is undone by the single release in
	 * onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Bound to the looper of the thread that constructs the service, not the worker thread; so
	 * authTimeoutRunnable can still run while the worker is blocked in authLatch.await().
	 */
	private Handler handler                               = new Handler();
	private AuthTimeoutRunnable authTimeoutRunnable       = new AuthTimeoutRunnable();
	ReadSmsReceiver smsReceiver                           = new ReadSmsReceiver();
	/**
	 * Volatile because retrySeamlessAuth replaces it on the worker thread while the receiver and
	 * the timeout runnable read it on other threads.
	 */
	private volatile CountDownLatch authLatch             = new CountDownLatch(1);
	
	/**
	 * Replaced before every dialog; onDestroy counts it down so a worker waiting for an answer is
	 * released when the service ends.
	 */
	private CountDownLatch userDecisionLatch			  = new CountDownLatch(1);
	private final UserDecisionReceiver userDecisionReceiver        = new UserDecisionReceiver();
	private boolean userDecision = false;


	HashMap<Integer, Boolean> refreshOptions;
	boolean isRefresh = false;
	boolean isSas = false;
	/**
	 * Stays -1 until handleCommand reads "try_again" (default 0); scheduleTryAgain increments it
	 * before forwarding, so a chain of retries carries 1, 2, 3 and so on.
	 */
	int tryAgainCount = -1;
	/**
	 * syncType and triggerType come from the "type" and "type_of_trigger" extras; triggerType
	 * becomes arg2 of the sync message, and both are forwarded on a retry.
	 */
	int syncType;
	String triggerOrigin;
	int triggerType;

	/** Sync delays [s] contain multiple try again values. */
	int[] backgroundSyncDelays;

	//current sync profile to be synchronized
	SyncProfile syncProfile;

	/** Handler that receives the sync messages. */
	SyncHandler serviceHandler;

	/** Receives the result of a background sync (retries, result notifications); null without auto retry. */
	SyncCallback syncCallback;

	/** Set by the engine on a protocol error or by abortSync; polled by the engine while it syncs. */
	private volatile boolean abort = false;
	
	//sync progress state
	private int progressMaximum;
	/**
	 * Only stored and returned here; the engine sets the maximum and advances the current value
	 * through the ProgressListener methods.
	 */
	private int currentProgress;
	
	
	
	/** Instantiates the service and the services state machine */
	public SyncService(){
		super();
		// The handler needs the service instance, so it is built in the constructor instead of a
		// field initializer.
		this.serviceHandler = new SyncHandler(this);
	}

	static void showMandatoryUpdateNotification(SyncService service) {
		SsoPreferences.showNotification(android.R.drawable.stat_sys_warning, service, 98233,
				AppConfig.getResourceString(R.string.notification_title),
				AppConfig.getResourceString(R.string.mandatory_update_message), ScreenMain.class);
	}

	/**
	 * Forwards the request state that handleCommand read to BackgroundSyncService with the
	 * incremented count. For example, count 0 becomes 1, so the next start reads try_again 1; with
	 * three delays it takes the retry path because 1 is less than 3.
	 */
	static void scheduleTryAgain(SyncService service) {
		SsoPreferences.createNotificationChannel(service.getApplicationContext());
		service.tryAgainCount++;
		BackgroundSyncService.startServiceWithOptions(service.getApplicationContext(), ORIGIN_SYNC_TRY_AGAIN, service.backgroundSyncDelays,
				service.tryAgainCount, service.isRefresh, service.refreshOptions, service.syncType, service.triggerType);
	}

	/**
	 * Acts only on a refresh: refreshOptions must be present and non-empty, and at least one of
	 * keys 1 and 2 must be true, or IllegalArgumentException is thrown. For example, {1=false,
	 * 2=true} stores a restore state with only type two selected.
	 */
	static void startRestoreIfRefresh(SyncService service) {
		if (service.isRefresh) {
			if (service.refreshOptions == null || service.refreshOptions.isEmpty()) {
				throw new IllegalArgumentException("No option for restore");
			}
			boolean restoreTypeOne = service.refreshOptions.get(1).booleanValue();
			boolean restoreTypeTwo = service.refreshOptions.get(2).booleanValue();
			if (!restoreTypeOne && !restoreTypeTwo) {
				throw new IllegalArgumentException("No option for restore");
			}
			RestoreActivity.storeRestoreState(service, restoreTypeOne, restoreTypeTwo);
		}
	}

	/**
	 * Returns null unless the config flag "SyncAutoRetry" is true, so syncCallback is null
	 * whenever automatic retry is off.
	 */
	static SyncCallback createAutoRetryHandler(SyncService service) {
		if (!AppConfig.getBoolean("SyncAutoRetry", false)) {
			return null;
		}
		return new SyncCallback(service);
	}
	
	/** Called by the sync handler before a background sync starts: sets up its result callback and applies restore options. */
	final void onDatabasesChanged() {
		// The callback is rebuilt for every background sync; an IllegalArgumentException from the
		// restore check propagates to the caller in SyncHandler.
		this.syncCallback = createAutoRetryHandler(this);
		startRestoreIfRefresh(this);
	}

	/** (Background) Service lifecycle methods */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created once per service instance; every start command acquires it, and only onDestroy
		// releases it.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PARTIAL_WAKE_LOCK_TAG);
		wakeLock.setReferenceCounted(false);
		// Tapping the foreground notification opens AutoSyncScreen.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, AutoSyncScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel setup runs before the notification that uses a channel id is built and
		// posted.
		SsoPreferences.createNotificationChannel(this);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PCB_NOTIFICATION_CHANNEL")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(AppConfig.getResourceString(R.string.notification_title))
				.setContentText(AppConfig.getResourceString(R.string.notification_text))
				.setContentIntent(pendingIntent);

		// The service is kept in the foreground; abortDueToDeactivation cancels the same
		// notification id.
		startForeground(6723782, mBuilder.build());
		
		
	}
	
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; the service is used only through start intents.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		AppLogger.writeTrace("BackgroundSync::onStart()");
		// Acquired on the calling thread before the worker starts, so the device stays awake for
		// the whole of handleCommand, including its blocking waits.
		wakeLock.acquire();
		new SyncStartThread(this, intent).start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.writeTrace("BackgroundSync::onStartCommand()");
		
		onStart(intent, startId);
		// Delegates to onStart, so both the old and the new start callbacks go through the same
		// wake lock and worker thread.
		return Service.START_STICKY_COMPATIBILITY;
	}

	/** Evaluates the start intent and hands the sync request to the sync handler. */
	static void handleCommand(SyncService service, Intent intent) {
		// Registered on every command and before any authentication attempt, so an SMS broadcast
		// during retrySeamlessAuth can release authLatch.
		IntentFilter filter = new IntentFilter("com.cylevan.o3sis.handler.read_sms");
		ScreenAuthWaiting.registerAppOnlyReceiver(service, service.smsReceiver, filter);

		// Requires the application object to be an EncodingChecker; otherwise the
		// ClassCastException is thrown before the try block.
		UpdateNotifier.initialize((EncodingChecker) service.getApplication());
		UpdateNotifier.getInstance();

		try {

			NotificationManagerCompat notificationManager =
					NotificationManagerCompat.from(service.getApplicationContext());

			// Clears the specific notification and then every other notification this app has
			// posted, so earlier warnings do not stay visible.
			notificationManager.cancel(23565255);
			notificationManager.cancelAll();

			// The shared SyncContext is created lazily; its syncRunning flag stops a second
			// request from reaching the engine while a sync is already running.
			if (SyncContext.instance == null) {
				SyncContext.instance = new SyncContext();
			}

			//check if sync is already running
			if (SyncContext.instance.syncRunning) {
				//SyncService currently running -> skip handing sync request to engine
				service.stopSelf();
				return;
			}

			// Set sync profile in context 
			ProfileManager pm = ProfileManager.getInstance(service);
			// The selected profile is read again on every command and used later by
			// isAutoSyncEnabled, isSyncNeeded, retrySeamlessAuth and abortDueToDeactivation.
			service.syncProfile = pm.getSelectedProfile();

			service.isSas = intent.getBooleanExtra("isSas", false);

			service.triggerOrigin = intent.getStringExtra(TRIGGER_ORIGIN);
			service.triggerOrigin = service.triggerOrigin != null ? service.triggerOrigin : ORIGIN_UNKNOWN;

			AppLogger.writeTrace("BackgroundSync.handleCommand: triggerOrigin: " + service.triggerOrigin);

			// With no "try_again" extra the count is 0, so a first start counts as attempt zero.
			service.tryAgainCount =  intent.getIntExtra("try_again",0);
			service.isRefresh = intent.getBooleanExtra ("isRefresh",false);
			// May be null; startRestoreIfRefresh requires it only when isRefresh is true.
			service.refreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra("isRefresh_options");
			service.syncType = intent.getIntExtra("type", 0);
			service.triggerType = intent.getIntExtra("type_of_trigger", -1);

			try {
				// Any RuntimeException while reading leaves the delays null, which turns off the
				// retry path below.
				service.backgroundSyncDelays = intent.getIntArrayExtra("backgroundsync_delay_second");
			}
			catch (RuntimeException e) {
				service.backgroundSyncDelays = null;
			}

			int syncMode;

			// isSas path: if isTermsSkipped returns false, a reminder notification is shown and
			// the service stops. Otherwise the battery, roaming and settings checks must all pass,
			// giving mode 4.
			if (service.isSas) {
				final boolean isTermsSkipped = RemoteCustoUpdater.isTermsSkipped(service);

				boolean isOkToSync = false;

				if (!isTermsSkipped){
					String remindMeMessage = AppConfig.getResourceString(R.string.notification_auto_sync_text);

						SsoPreferences.showNotification(android.R.drawable.stat_notify_sync,
								service, 43653,
								AppConfig.getResourceString(R.string.notification_title),remindMeMessage,
								ScreenMain.class);

						AnalyticsTracker.getInstance(service).recordRemindMeNotification();

						isOkToSync = false;
				} else if (SsoPreferences.isBatteryOkForSync(service, ProfileManager.getInstance(service).getSelectedProfile())) {

					if(service.checkRoamingPreconditions()) {

						if(service.isSettingsStateOK(null)) {
							isOkToSync = true;
						}
					}

				}

				if (!isOkToSync) {
					service.stopSelf();
					return;
				} else {
					syncMode = 4;
				}

			} else if (service.backgroundSyncDelays != null && service.tryAgainCount < service.backgroundSyncDelays.length
					&& (service.tryAgainCount > 0 ||
					(service.tryAgainCount == 0 &&
							service.backgroundSyncDelays[service.tryAgainCount] != 0) ) ) {


				// Retry path: the delays exist, the count is inside the array, and either the
				// count is positive or the first delay is nonzero. For example, with delays {0,
				// 60, 300}, count 0 falls through because the first delay is 0, counts 1 and 2
				// take this path, and count 3 falls through.
				IntHolder stateHolder = new IntHolder();
				if(!service.arePreconditionsOK(stateHolder, true)) {
					// a settings state of -2 does not abort the sync
					if(stateHolder.value != -2) {
						service.stopSelf();
						return;
					}
				}

				syncMode = 1;

			} else if (isAutoSyncEnabled(service.syncProfile)) {
				// Auto sync path: the same checks as the retry path, but any failure stops the
				// service, with no -2 exception.
				if(!service.arePreconditionsOK(null, true)) {
					service.stopSelf();
					return;
				}

				syncMode = 1;

			} else {

				// Confirmation path: it reaches mode 2 only if the user agrees in the dialog, or
				// if auto sync became enabled meanwhile and the roaming check passes.
				boolean startSync = false;

				boolean contactPermissionsOK = true;
				// For a contacts-observer trigger, missing contact permissions post a warning,
				// while unchanged contacts stop the service without a notification.
				if (SyncService.ORIGIN_CONTACT_OBSERVER.equals(service.triggerOrigin)) {
					contactPermissionsOK = PermissionChecker.hasAllPermissions(service, new String[]{android.Manifest.permission.WRITE_CONTACTS,
							android.Manifest.permission.READ_CONTACTS});
					if (!contactPermissionsOK) {

						AppLogger.writeTrace("areRemindMePreconditionsOK: Contact permission denied.");

						String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
						String notificationMessage = AppConfig.getResourceString(R.string.operation_aborted_permission_denied);
						SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
								service, 98233, notificationTitle,
								notificationMessage, ScreenMain.class);
					} else if (!RemoteCustoUpdater.hasContactsChanged(service)) {
						AppLogger.writeTrace("BackgroundSync.areRemindMePreconditionsOK: No contact changes detected."
								+ "Aborting sync");
						contactPermissionsOK = false;
					}
				}

				if (contactPermissionsOK) {

					if(service.isSettingsStateOK(null)){
						if (SyncService.isAutoSyncEnabled(service.syncProfile)) {
							// if auto sync gets enabled during remind me sync activity then call areAutoSyncPreconditionsOK
							AppLogger.writeTrace("areRemindMePreconditionsOK: Settings update detected. Triggering auto sync");
							// Passing false makes arePreconditionsOK return after the roaming
							// check, because the settings and contact checks have already run
							// above.
							startSync = service.arePreconditionsOK(null, false);
						} else {
							// Blocks this worker thread until the user answers the dialog or
							// onDestroy releases the latch.
							startSync = service.confirmDataChangedSync();
						}
					}
				}

				if (!startSync) {
					service.stopSelf();
					return;
				} else {
					syncMode = 2;
				}
			}

			if (SyncContext.instance == null) {
				SyncContext.instance = new SyncContext();
			}
			// The service is passed to SyncContext.attach for all three of its parameters before
			// any sync message is sent.
			SyncContext.instance.attach(service, service, service);

			if(!service.isSas){
				// Outside the isSas path, a start is dropped when isSyncNeeded finds nothing worth
				// syncing.
				if (syncMode != 4 && !service.isSyncNeeded()) {
					AppLogger.writeTrace("No sync needed. only contacts activated & no contacts have changed.");
					service.stopSelf();
					return;
				}
			}

			//Trigger asynchronous synchronisation
			Message m = service.serviceHandler.obtainMessage(1, null);
			// Message what 1 carries the chosen mode in arg1 and the trigger type in arg2;
			// SyncHandler processes it asynchronously.
			m.arg1 = syncMode;
			m.arg2 = service.triggerType;

			service.serviceHandler.sendMessage(m);
		} catch (Exception e) {
			// Any exception in the decision logic ends the service instead of leaving it running
			// without a sync.
			e.printStackTrace();
			service.stopSelf();
		}
	}

	/**
	 * Profile sync type 0 defers to the config flag "AutoSync" (default true), type 1 always means
	 * auto sync, and any other type means it is off.
	 */
	private static boolean isAutoSyncEnabled(SyncProfile sProfile) {
		boolean isAutoSync = false;
		if(sProfile.getSyncType() == 0){
			isAutoSync = AppConfig.getBoolean("AutoSync", true);
		}else if(sProfile.getSyncType() == 1) {
			isAutoSync = true;
		}
		return isAutoSync;
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.writeTrace("BackgroundSync.onDestroy");
		// Releases a worker blocked in retrySeamlessAuth; authSuccess stays as it was, so an
		// unfinished authentication ends as a failure unless the flag was set earlier.
		this.authLatch.countDown();
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
		if(userDecisionLatch != null) {
			userDecisionLatch.countDown();
		}
		try {
			// An IllegalArgumentException from unregistering a receiver that is not registered is
			// ignored.
			unregisterReceiver(smsReceiver);
		} catch (IllegalArgumentException e) {}
	}

	/**
	 * Permissions are checked only for the data types whose sync is active; the &= means a missing
	 * permission for any active type makes the result false, and a warning is posted.
	 */
	private boolean checkSyncPermissions() {
		boolean hasAllPermissions = true;

		if (SyncStatusChecker.isContactsSyncActive(SyncService.this))
		{
			hasAllPermissions = PermissionChecker.hasAllPermissions(this, new String[]{android.Manifest.permission.WRITE_CONTACTS,
				android.Manifest.permission.READ_CONTACTS});
			AppLogger.writeTrace( "Is contact access available: " +hasAllPermissions );
		}

		if (SyncStatusChecker.isAppointmentsSyncActive(SyncService.this))
		{
			hasAllPermissions &= PermissionChecker.hasAllPermissions(this, new String[]{android.Manifest.permission.WRITE_CALENDAR,
					android.Manifest.permission.READ_CALENDAR});
			AppLogger.writeTrace( "Is calendar access available: " +hasAllPermissions );
		}

		if (!hasAllPermissions) {
			String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
			String notificationMessage = AppConfig.getResourceString(R.string.operation_aborted_permission_denied);
			SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
					SyncService.this, 98233, notificationTitle,
					notificationMessage, ScreenMain.class);
		}

		return hasAllPermissions;
	}

	/**
	 * Without READ_PHONE_STATE a warning is posted and false is returned. When settings are saved
	 * remotely, the remote result code decides the outcome and is copied into settingsState if a
	 * holder was given; otherwise no authentication is needed.
	 */
	private boolean isSettingsStateOK(IntHolder settingsState) {
		if (!PermissionChecker.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
			AppLogger.writeTrace("isSettingsStateOK: READ_PHONE_STATE permission not available");
			final String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
			final String notificationMessage = AppConfig.getResourceString(R.string.operation_aborted_permission_denied);
			SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
					this, 98233, notificationTitle,
					notificationMessage, ScreenMain.class);
			return false;
		}

		if (AppConfig.getBoolean("SettingsSavedRemotely", false)) {

			int remoteState = UpdateNotifier.getInstance().getRemoteSettings().resultCode;

			if(null != settingsState) {
				settingsState.value = remoteState;
			}

			// Results -2 and -1 fail without a notification; 1000 and 10 post warnings and fail; 0
			// sets authSuccess and checks permissions; 1 and 3 try a silent re-authentication; any
			// other code passes.
			switch (remoteState) {
			case -2:
			case -1:
				return false;

			case 1000:
				AppLogger.writeTrace("BackgroundSync.isSettingsStateOK: Mandatory update required. Aborting sync");
				final String title = AppConfig.getResourceString(R.string.notification_title);
				final String message = AppConfig.getResourceString(R.string.mandatory_update_message);
				SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
						this, 98233, title,
						message, ScreenMain.class);
				return false;
				
			case 0:
				authSuccess = true;
				return checkSyncPermissions();
				
			case 1:
			case 3:
				return retrySeamlessAuth();
				
			case 10:
				AppLogger.writeTrace("BackgroundSync.issettingsStateOK: Authentication failed. User doesn't exist");
				String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
				String notificationMessage = AppConfig.getResourceString(R.string.conf_auto_sync_warning_message);
				SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
						this, 98233, notificationTitle,
						notificationMessage, MsisdnLoginActivity.class);
				return false;
				
		default:
			return true;
		} 
		} else {
			return true; // no auth required
		}
	}
	
	
	/**
	 * Resets the session and login data, then runs the seamless authentication flow. If that
	 * returns 0, it waits for the SMS or the timeout and fetches the settings again. Only a
	 * settings result of 0 followed by passing permission checks returns true; a result of 1000 at
	 * either step posts the update warning.
	 */
	private boolean retrySeamlessAuth() {
		AppLogger.writeTrace("BackgroundSync.isSettingsStateOK: Authentication failed.Retrying silently");
		this.syncProfile.resetSid(this);
		SsoPreferences.resetLoginInformation(this);
		
		UpdateNotifier u = UpdateNotifier.getInstance();
		AppLogger.writeTrace("LifeCycleManager.executeSeamlessAuthFlow: checkUpdate= " + false);
		u.performUpdateCheck(false);
		authSuccess = false;
		smsReceived = false;
		// A fresh latch and cleared flags are set up before the flow starts, so the SMS it
		// triggers counts down the new latch and an old countdown cannot release this wait.
		authLatch = new CountDownLatch(1);
		SsoResponse response = u.state.executeSeamlessAuthFlow(u.config);
		if (response != null && response.resultCode == 1000 ) {
			String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
			String notificationMessage = AppConfig.getResourceString(R.string.mandatory_update_message);
			SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
					this, 98233, notificationTitle,
					notificationMessage, ScreenMain.class);
			return false;
		} else if (response != null && response.resultCode == 0) {
			AppLogger.writeTrace("BackgroundSync.isSettingsStateOK: Authentication successful. Waiting for Binary SMS");
			// The timeout fires after 30 * 1000 ms, that is 30 seconds, on the handler's looper
			// unless ReadSmsReceiver removes it first.
			handler.postDelayed(authTimeoutRunnable, 30*1000);

			try {
				// Waits without a limit; the release comes from ReadSmsReceiver,
				// AuthTimeoutRunnable or onDestroy.
				authLatch.await();
			} catch (InterruptedException e) {
				AppLogger.writeTrace("Latch interrupted exception " + e);
			}

			// authSuccess is true here only if the SMS arrived; a timeout or onDestroy leaves it
			// false.
			if(authSuccess) {
				AppLogger.writeTrace("Authentication is successful.Triggering settings retrieve");
				SsoResponse settingsResponse = UpdateNotifier.getInstance().getRemoteSettings();

				if (settingsResponse != null && settingsResponse.resultCode == 1000 ) {
					String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
					String notificationMessage = AppConfig.getResourceString(R.string.mandatory_update_message);
					SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
							this, 98233, notificationTitle,
							notificationMessage, ScreenMain.class);
					return false;
				} else if (settingsResponse != null && settingsResponse.resultCode == 0) {
					authSuccess = true;
				} else {
					authSuccess = false;
				}
			}
		} else {
			
			String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
			String notificationMessage = AppConfig.getResourceString(R.string.conf_auto_sync_warning_message);
			SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
					this, 98233, notificationTitle,
					notificationMessage, MsisdnLoginActivity.class);
		}
		
		// Even after successful authentication, the sync still needs the data-type permissions.
		if (authSuccess) {
			authSuccess = checkSyncPermissions();
		}
		return authSuccess;
	}
	
	
	/**
	 * Runs on the handler's looper. It synchronizes on the same latch object as ReadSmsReceiver,
	 * so the smsReceived check and the countdown cannot interleave with the receiver's update. If
	 * the SMS has already arrived it does nothing, because the receiver has already released the
	 * latch.
	 */
	final class AuthTimeoutRunnable implements Runnable {

		private SyncService owner;

		private AuthTimeoutRunnable() {
			owner = SyncService.this;
		}

		@Override
		public final void run() {
			synchronized (owner.authLatch) {
				AppLogger.writeTrace("BackgroundSync.AuthTimeoutRunnable: onPostDelayed()");
				if (!smsReceived) {
					AppLogger.writeTrace("BackgroundSync.AuthTimeoutRunnable: Failed to receive authentication SMS.");

					String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
					String notificationMessage = AppConfig.getResourceString(R.string.conf_auto_sync_warning_message);
					SsoPreferences.showNotification(android.R.drawable.stat_sys_warning, owner.getApplicationContext(),
							98233, notificationTitle, notificationMessage,
							MsisdnLoginActivity.class);
					owner.authLatch.countDown();
				}
			}
		}
	}
	
	
	/**
	 * Marks the SMS as received and authentication as successful, cancels the pending timeout, and
	 * releases the worker waiting in retrySeamlessAuth.
	 */
	final class ReadSmsReceiver extends BroadcastReceiver {

		private SyncService owner;

		private ReadSmsReceiver() {
			owner = SyncService.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			smsReceived = true;
			AppLogger.writeTrace("BackgroundSync.ReadSmsReceiver: Authentication SID received successfully");

			synchronized (owner.authLatch) {
				authSuccess = true;
				if (owner.handler != null) {
					owner.handler.removeCallbacks(owner.authTimeoutRunnable);
				}
				owner.authLatch.countDown();
			}
		}
	}

	
	/**
	 * The roaming check runs first and may block on a dialog. With checkContactsChanged false the
	 * method stops there; otherwise a contacts-observer trigger needs contact permissions and
	 * changed contacts before the settings state is checked.
	 */
	final boolean arePreconditionsOK(IntHolder settingsState, boolean checkContactsChanged) {
		if (!checkRoamingPreconditions())
			return false;

		if(!checkContactsChanged)
			return true;

		if(ORIGIN_CONTACT_OBSERVER.equals(this.triggerOrigin)) {
			if (!PermissionChecker.hasAllPermissions(this, new String[]{android.Manifest.permission.WRITE_CONTACTS,
					android.Manifest.permission.READ_CONTACTS})) {

				AppLogger.writeTrace("areAutoSyncPreconditionsOK: Contact permission denied.");

				String notificationTitle = AppConfig.getResourceString(R.string.notification_title);
				String notificationMessage = AppConfig.getResourceString(R.string.operation_aborted_permission_denied);
				SsoPreferences.showNotification(android.R.drawable.stat_sys_warning,
						this, 98233, notificationTitle,
						notificationMessage, ScreenMain.class);

				return false;
			}

			if (!RemoteCustoUpdater.hasContactsChanged(this)) {
				AppLogger.writeTrace("BackgroundSync.areAutoSyncPreconditionsOK: No contact changes detected."
						+ "Aborting sync");
				return false;
			}
		}
		if(!isSettingsStateOK(settingsState))
			return false;
		return true;
	}

	/**
	 * Data type 1 is treated separately from all others. If any other type is active, a sync is
	 * needed. If only type 1 is active, a contacts-observer trigger always syncs, and any other
	 * trigger syncs only if hasContactsChanged says so. If nothing is active, no sync is needed.
	 */
	final boolean isSyncNeeded() {

        Enumeration datatypes = syncProfile.getDataStoreItemList().elements();

        boolean syncsContacts = false;
        boolean hasMoreDatatypesToSync = false;

        while (datatypes.hasMoreElements()) {

            DataStoreItem dt = (DataStoreItem) datatypes.nextElement();

			AppLogger.writeTrace("found datatype: " + dt.getDataType() + " with active: " + dt.isActive());

            if (dt.getDataType() == 1) {
                if (dt.isActive()) {
                    syncsContacts = true;
                }
            } else {
                if (dt.isActive()) {
                	hasMoreDatatypesToSync = true;
                }
            }

        }

        AppLogger.writeTrace("syncsContacts: " + syncsContacts);
        AppLogger.writeTrace("hasMoreDatatypesToSync: " + hasMoreDatatypesToSync);

        if (hasMoreDatatypesToSync) {
        	// sync other datatypes. ignore contacts state
        	// definitely sync needed!
        	return true;
        } else if(syncsContacts && !hasMoreDatatypesToSync) {
			if(ORIGIN_CONTACT_OBSERVER.equals(this.triggerOrigin)) {
				AppLogger.writeTrace("BackgroundSync.isSyncNeeded:"
				+"ORIGIN_CONTACT_OBSERVER detected.Skipping contact changed detection.");
				return true;
			} else {
				// do not sync if no changes in the contacts
				return RemoteCustoUpdater.hasContactsChanged(getApplicationContext());
			}
        } else if (!syncsContacts && !hasMoreDatatypesToSync) {
        	// user has deactivated sync for all datatypes including contacts
        	// No need to sync. Return false!
        	AppLogger.writeTrace( "does not sync contacts and no other datatypes activated. sync not needed!");
        	return false;
        } else {
        	AppLogger.writeTrace( "does not sync contacts but other datatypes activated. sync needed!");
        	return true;
        }
	}
	
	/**
	 * Picks the roaming or non-roaming message, resets the decision and the latch, shows the
	 * dialog and registers the receiver, then blocks until an answer arrives; an interrupt counts
	 * as no.
	 */
	final boolean confirmDataChangedSync() {
		boolean isRoaming = SsoPreferences.isRoaming(this);
		String message = "";
		
		if(isRoaming) {
			message = AppConfig.getResourceString(R.string.notification_data_changed_text_roaming);
		} else {
			message = AppConfig.getResourceString(R.string.notification_data_changed_text);
		}
		
		
		// show popup for sync confirmation
		String positive = AppConfig.getResourceString(R.string.btn_yes);
		String negative = AppConfig.getResourceString(R.string.btn_no);
		PermissionDialogActivity.setPositiveText(positive);
		PermissionDialogActivity.setNegativeText(negative);
		PermissionDialogActivity.setMessage(message);
		userDecision = false;
		userDecisionLatch = new CountDownLatch(1);

		PermissionDialogActivity.show(this);
		
		IntentFilter filter = new IntentFilter(ACTION_USER_DECISION);
		LocalBroadcastManager.getInstance(this).registerReceiver(userDecisionReceiver, filter);
		
		try {
			userDecisionLatch.await();
		} catch (InterruptedException e) {
			AppLogger.writeTrace(e.toString());
			userDecision = false;
		}
		return userDecision;
	}
	
	
	
	
	/**
	 * Wi-Fi always passes. If the global "SyncOnRoaming" flag is false, or the device is not
	 * roaming, the check passes without a dialog. While roaming, a profile value of false fails at
	 * once; true asks the user, and the answer is both returned and saved on the selected profile.
	 */
	final boolean checkRoamingPreconditions() {
		if (SsoPreferences.isWifiConnected(this)) {
			return true;
		}

		if (AppConfig.getBoolean("SyncOnRoaming", true)) {
			if(SsoPreferences.isRoaming(this)) {
				if (AppConfig.getProfileBoolean("SyncOnRoaming", ProfileManager.getInstance(this).getSelectedProfile(), true)) {
					String message = AppConfig.getResourceString(R.string.conf_roaming_question);

					// show popup for sync confirmation

					String positive = AppConfig.getResourceString(R.string.btn_yes);
					String negative = AppConfig.getResourceString(R.string.btn_no);
					PermissionDialogActivity.setPositiveText(positive);
					PermissionDialogActivity.setNegativeText(negative);
					PermissionDialogActivity.setMessage(message);
					userDecision = false;
					userDecisionLatch = new CountDownLatch(1);

					PermissionDialogActivity.show(this);

					IntentFilter filter = new IntentFilter(ACTION_USER_DECISION);
					LocalBroadcastManager.getInstance(this).registerReceiver(userDecisionReceiver, filter);

					try {
						userDecisionLatch.await();
					} catch (InterruptedException e) {
						AppLogger.writeTrace(e.toString());
						userDecision = false;
					}

					// store userdecision to default value
					ProfileManager.getInstance(getApplicationContext()).getSelectedProfile().setConfigValue(
							"SyncOnRoaming" +".DefaultEnable" ,String.valueOf(userDecision) );
					// The saved value is String.valueOf of the answer, so a declined dialog stores
					// "false".
					return userDecision;
				} else {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Unregisters itself on the first broadcast, so each dialog receives one answer. A null intent
	 * leaves the decision false, and the current latch is always counted down.
	 */
	final class UserDecisionReceiver extends BroadcastReceiver {

		private SyncService owner;

		private UserDecisionReceiver() {
			owner = SyncService.this;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			AppLogger.writeTrace("UserDecisionBroadcastReceiver.onReceive");
			LocalBroadcastManager.getInstance(owner).unregisterReceiver(this);
			if(intent != null){
			owner.userDecision = intent.getBooleanExtra(EXTRA_USER_DECISION, false);
			AppLogger.writeTrace("User responded positively: "+ owner.userDecision);
			}
			owner.userDecisionLatch.countDown();
		}
	}

	@Override
	public void abortDueToDeactivation() {
         // disable notification
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Same notification id as the one passed to startForeground in onCreate.
		nm.cancel(6723782);

		// delete user credentials
		ProfileManager pm = ProfileManager.getInstance(this);
		// Empty credentials are written back through setSelectedProfile so they persist in the
		// profile.
		this.syncProfile.setLogin("");
		this.syncProfile.setPassword("");
		pm.setSelectedProfile(this.syncProfile);
	}

	@Override
	public void abortDueToUpdate(String s) {

	}

	@Override
	public void enableSyncTrigger(Context context) {
		// Set sync profile in context
		syncProfile.setCurrentAction(-1);
		ProfileManager.getInstance(getApplicationContext()).setSelectedProfile(this.syncProfile);
		this.stopSelf();
	}

	@Override
	public void disableSyncTrigger() {
		// disableSyncTrigger and startSync both clear the abort flag; only abortSync and
		// setAbortSync(true) set it.
		this.abort = false;
	}

	@Override
	public void abortSync() {
		this.abort = true;
	}

	@Override
	public boolean isSyncAborted() {
		return this.abort;
	}

	@Override
	public void setAbortSync(boolean b) {
		this.abort = b;
	}

	@Override
	public void startSync() {
		this.abort = false;
	}

	
	//ProgressListener interface
	@Override
	public int getCurrentProgressValue() 
	{
		return this.currentProgress;
	}
	
	@Override
	public int getProgressMaximum() 
	{
		return this.progressMaximum;
	}
	
	@Override
	public void incCurrentProgressValue(int incValue) 
	{
		// Adds to the current value without any limit check against progressMaximum.
		this.currentProgress += incValue;
	}
	
	@Override
	public void setCurrentProgressValue(int value) 
	{
		this.currentProgress = value;
	}
	
	@Override
	public void setProgressMaximum(int maxValue) 
	{
		this.progressMaximum = maxValue;
	}

}
