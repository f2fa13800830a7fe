/*
 * Receives the end of a sync run for a SyncService. From the status, the service's sync type and
 * its retry counter, it decides whether to post a success or failure notification, stop the
 * service or schedule another try. The service's backgroundSyncDelays array bounds the retries and
 * is also returned as the data store ids. Static helpers append performance and data amount lines
 * to a trace file when tracing and performance logging are both on.
 */
package app.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.mtn.savemycontacts.R;

/**
 * Status callback implementation.
 */
public final class SyncCallback implements AndroidSyncThread.SyncProgressListener {
	public static boolean performanceLogging;
	private SyncService owner;

	SyncCallback(SyncService owner) {
		this.owner = owner;
	}

	@Override
	public final void onSyncFinished(int status) {
		// Without the delays array the retry bounds below cannot be computed, so nothing is
		// reported.
		if (owner.backgroundSyncDelays == null)
			return;

		// A success notifies only for sync types 3 and 4, and the text depends on isRefresh.
		if (status == 0
				&& (owner.syncType == 3 || owner.syncType == 4)) {
			String title;
			String message;
			NotificationManager notificationManager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification;
			int icon = android.R.drawable.stat_notify_sync;
			CharSequence tickerText;
			long when = System.currentTimeMillis();
			message = owner.isRefresh ? owner.getResources().getString(R.string.restore_result_success) : owner
					.getResources().getString(R.string.sync_result_success);
			title = AppConfig.getResourceString(R.string.notification_title);
			tickerText = title;
			notification = new NotificationCompat.Builder(owner, "PCB_NOTIFICATION_CHANNEL").setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(title).setContentText(message).build();
			// Both branches use the same notification id, so a failure notice replaces an earlier
			// success notice and the reverse.
			notificationManager.notify(1402121151, notification);

		} else if (status == 1000) {
			AppLogger.writeTrace("BackgroundSync AndroidSync.Callback:Sync aborted due to mandatory update required");
			SyncService.showMandatoryUpdateNotification(owner);
			// No sync ran, so nothing else stops the service (and releases its wake lock).
			owner.stopSelf();

		} else if (owner.tryAgainCount == (owner.backgroundSyncDelays.length - 1)) {
			/* last retry: notify the failure */
			if ((status == 5 || status == 4)
					&& (owner.syncType == 3 || owner.syncType == 4)) {
				String title;
				String message;
				NotificationManager notificationManager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification;
				int icon = android.R.drawable.stat_notify_sync;
				CharSequence tickerText;
				long when = System.currentTimeMillis();

				title = AppConfig.getResourceString(R.string.notification_title);
				tickerText = title;
				message = owner.getResources().getString(R.string.sync_result_failed);
				notification = new NotificationCompat.Builder(owner, "PCB_NOTIFICATION_CHANNEL").setSmallIcon(icon).setTicker(tickerText).setWhen(when)
						.setContentTitle(title).setContentText(message).build();
				notificationManager.notify(1402121151, notification);
			}

		} else if (owner.tryAgainCount < (owner.backgroundSyncDelays.length - 1)) {
			// For example, with three delays, tries 0 and 1 reschedule on status 4 or 5, while try
			// 2 is the last one and notifies instead; other statuses do not retry.
			if ((status == 5 || status == 4)) {
				SyncService.scheduleTryAgain(owner);
			}
		}
	}

	@Override
	public final int[] getDataStoreIds() {
		// Returns the service's own delays array, not a copy.
		return owner.backgroundSyncDelays;
	}

	public static synchronized void logPerformance(String message) {
		// Both flags must be set; tracingEnabled is set by AppLogger.initTracing.
		if (AppLogger.tracingEnabled && performanceLogging) {
			UpdateChecker.writeTimestampedLog(message, "/acme_traces/performance_measure.log",1);
		}
	}

	public static void logDataAmount(long amount, boolean upload) {
		StringBuffer message = new StringBuffer();
		// For example, logDataAmount(2048, true) logs "AMOUNT_OF_DATA_SENT 2048 bytes".
		message.append(upload ? "AMOUNT_OF_DATA_SENT " : "AMOUNT_OF_DATA_RECEIVED ");
		message.append(amount).append(" bytes");
		logPerformance(message.toString());
	}

	/**
	 * Leaves owner null, so onSyncFinished and getDataStoreIds need the constructor that takes a
	 * SyncService.
	 */
	public SyncCallback() {
		super();
	}
}
