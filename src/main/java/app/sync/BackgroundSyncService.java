/*
 * A foreground service takes a sync request as intent extras, waits out an optional delay for the
 * current attempt, and then hands the request to SyncService if the app's checks pass.
 * startServiceWithOptions packs the extras. onStartCommand passes them to readIntentExtras, which
 * copies them into fields and calls scheduleSync. scheduleSync drops any pending timer and does
 * nothing while SyncContext reports a running sync. Otherwise it starts at once, or calls
 * startTimer, which holds a partial wake lock and schedules DelayedServiceStop with the origin.
 * The timer handle is static, so every instance and cancelTimer act on the same single pending
 * timer.
 */
package app.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

public class BackgroundSyncService extends Service {
	/**
	 * Shared by all instances, so at most one delayed start is pending at a time; null means none.
	 */
	private static Timer cancelTimerHandle; 
	private BackgroundSyncService service = this;
	private boolean started = false;

	/**
	 * Delay in seconds for each attempt, indexed by tryAgain; tryAgain must be a valid index
	 * whenever this is non-null.
	 */
	private int[] delaySeconds;
	private boolean isRefresh;
	private HashMap<Integer, Boolean> isRefreshOptions;
	private int type;
	private int typeOfTrigger;
	private int tryAgain;
	private String triggerSource;
	
	public static final String cancelTimerAction = BackgroundSyncService.class.getName()+".ACTION_CANCEL_TIMER";
	private CancelSyncReceiver cancelReceiver;
	
	private static final String wakeLockTag = BackgroundSyncService.class.getName()+".PARTIAL_WAKE_LOCK_TAG";
	PowerManager.WakeLock wakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void startService(Context context, String origin, int[] delays) {
		// Defaults are attempt 0, no refresh and no refresh options, sync type 2 and trigger type
		// -1.
		BackgroundSyncService.startServiceWithOptions(context, origin, delays, 0, false, null, 2, -1);
	}
	
	public static void startServiceWithOptions(Context context, String origin, int[] delays, int try_again, boolean isRefresh, HashMap<Integer, Boolean> isRefreshOptions, int sync_type, int type_of_trigger) {
		Intent intent = new Intent(context, BackgroundSyncService.class);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// When delays is null no delay extra is added, so readIntentExtras leaves delaySeconds
		// null and the sync starts at once.
		if (delays != null) {
			intent.putExtra("backgroundsyncthread.second", delays);
		}
		
		intent.putExtra("backgroundsyncthread.try_again", try_again);
		intent.putExtra("backgroundsyncthread.isrefresh", isRefresh);
		// Refresh options are sent only together with a true refresh flag.
		if (isRefresh && isRefreshOptions != null) {
			intent.putExtra("backgroundsyncthread.isrefresh.options", isRefreshOptions);
		}
		intent.putExtra("backgroundsyncthread.type", sync_type);
		intent.putExtra("backgroundsyncthread.type_of_trigger", type_of_trigger);
		intent.putExtra(SyncService.TRIGGER_ORIGIN, origin);
		
		// startForegroundService obliges the service to call startForeground soon after it starts,
		// which onCreate does.
		ContextCompat.startForegroundService(context, intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; startTimer acquires it and onDestroy releases it if still
		// held.
		wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
		
		cancelReceiver = new CancelSyncReceiver(this);
		// CancelSyncReceiver gets only local broadcasts with cancelTimerAction.
		LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter(cancelTimerAction));

    	SsoPreferences.createNotificationChannel(this);
    	Notification notification = new NotificationCompat.Builder(this, "PCB_NOTIFICATION_CHANNEL")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(AppConfig.getResourceString(R.string.notification_title))
				.setContentText(AppConfig.getResourceString(R.string.notification_timer_text))
				.build();

		// Promotes the service to the foreground with the timer notification, as the foreground
		// start requires.
		startForeground(6723782, notification);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		new IntentDispatchThread(this, intent).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		readIntentExtras(intent);
		// If the process is killed, the system delivers the same intent again, so the request is
		// read and scheduled anew.
		return START_REDELIVER_INTENT;
	}
	
	@SuppressWarnings("unchecked")
	void readIntentExtras(Intent intent) {
		if (intent != null) {
			isRefresh = intent.getBooleanExtra("backgroundsyncthread.isrefresh", false);
			// Null when the extra is absent, which is always the case unless isRefresh was true
			// with options.
			isRefreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra("backgroundsyncthread.isrefresh.options");
			tryAgain = intent.getIntExtra("backgroundsyncthread.try_again", 0);
			type = intent.getIntExtra("backgroundsyncthread.type", 0);
			typeOfTrigger = intent.getIntExtra("backgroundsyncthread.type_of_trigger", -1);
			triggerSource = intent.getStringExtra(SyncService.TRIGGER_ORIGIN);
			try {
				// Any runtime error while reading the array leaves delaySeconds null, which makes
				// scheduleSync start the sync at once.
				delaySeconds = intent.getIntArrayExtra("backgroundsyncthread.second");
			} catch (RuntimeException re) {
				delaySeconds = null;
			}
			scheduleSync(triggerSource);
		}
	}

	private void startTimer(String origin) {
		// Wake locks are reference counted by default, so a held lock is released before the new
		// acquire keeps the count at one.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (cancelTimerHandle != null) {
			cancelTimerHandle.cancel();
			cancelTimerHandle = null;
		}

		wakeLock.acquire();
		
		Calendar cal = Calendar.getInstance();
		// The delay for the current attempt is added to now. For example, delays {0, 30, 60} with
		// tryAgain 1 give a start time 30 s from now.
		cal.add(Calendar.MILLISECOND, delaySeconds[tryAgain] * 1000);
		
		cancelTimerHandle = new Timer();
		cancelTimerHandle.schedule(new DelayedServiceStop(this, origin), cal.getTime());
		
		AppLogger.writeTrace("BackgroundSyncThread: start a timer " + delaySeconds[tryAgain]);
	}

	/**
	 * Returns true only if a pending timer was actually cancelled. It is static, so code without a
	 * service instance can stop the delay.
	 */
	static boolean cancelTimer() {
		if (cancelTimerHandle != null) {
			cancelTimerHandle.cancel();
			cancelTimerHandle = null;
			return true;
		} else {
			return false;
		}
	}
	
	private void scheduleSync(String origin) {
		// A new request replaces any delayed start still pending.
		if (cancelTimerHandle != null) {
			cancelTimerHandle.cancel();
			cancelTimerHandle = null;
		}

		// Creates the shared sync state lazily so the running check below has an object to read.
		if (SyncContext.instance == null) {
			SyncContext.instance = new SyncContext();
		}

		// While a sync is running the request is dropped; no timer is set and no sync is started.
		if (!SyncContext.instance.syncRunning) {
			// A null array or a delay of zero or less starts at once. For example, {0, 30} with
			// tryAgain 0 starts immediately, and with tryAgain 1 it waits 30 s.
			if (delaySeconds == null || delaySeconds[tryAgain] <= 0) {
				startSyncIfAllowed(origin);
			} else {
				startTimer(origin);
			}
		}
	}

	final void startSyncIfAllowed(final String origin) {
		// No sync runs until isTermsSkipped returns true.
		if (!RemoteCustoUpdater.isTermsSkipped(service)) {
			return;
		}
		
		SyncProfile selectedProfile = ProfileManager.getInstance(service).getSelectedProfile();
		// The battery check uses the selected profile's settings.
		if (!SsoPreferences.isBatteryOkForSync(service, selectedProfile)) {
			return;
		}
		
		// Without Wi-Fi while roaming, and with the global SyncOnRoaming true (the default), a
		// sync starts only if the profile value allows roaming sync (SyncService then asks first).
		if (!SsoPreferences.isWifiConnected(service) && SsoPreferences.isRoaming(service) && AppConfig.getBoolean("SyncOnRoaming", true)) {
			// no sync while roaming unless roaming sync is on in the profile
			if (AppConfig.getProfileBoolean("SyncOnRoaming", ProfileManager.getInstance(service).getSelectedProfile(), true)) {
				startSyncService(origin);
			}
			return;
		}
		
		// Reached when Wi-Fi is connected, the device is not roaming, or the global SyncOnRoaming
		// flag is false.
		startSyncService(origin);
	}

	private void startSyncService(final String origin) {
		Intent syncIntent = new Intent(service, SyncService.class);
		// Every request from this service is sent to SyncService with isSas false.
		syncIntent.putExtra("isSas",
			false
		);
		syncIntent.putExtra("try_again",
			tryAgain
		);
		// The delay array goes along only when one was given, together with the attempt index.
		if (delaySeconds != null) {
			syncIntent.putExtra("backgroundsync_delay_second",
					delaySeconds
			);
		}
		syncIntent.putExtra("isRefresh",
			isRefresh
		);
		syncIntent.putExtra("isRefresh_options",
			isRefreshOptions
		);
		syncIntent.putExtra("type",
			type
		);
		syncIntent.putExtra("type_of_trigger",
			typeOfTrigger
		);
		syncIntent.putExtra(SyncService.TRIGGER_ORIGIN,
			origin
		);
		ContextCompat.startForegroundService(service, syncIntent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.writeTrace("BackgroundSyncThread.onDestroy");
		// Unregisters the receiver registered in onCreate so it does not outlive the service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
		if (wakeLock.isHeld()) {
			AppLogger.writeTrace("BackgroundSyncThread.onDestroy: Wake lock was held. Releasing it");
			wakeLock.release();
		}
	}
}
