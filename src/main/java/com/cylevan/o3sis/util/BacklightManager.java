package com.cylevan.o3sis.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.AppLogger;
import app.sync.SyncReminderCheck;

/**
 * Screen on and off receiver of BacklightService (before API 26): each time the screen comes on,
 * the remind-me sync check runs, as RemindMeSyncJobService does from API 26 on.
 */
public class BacklightManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen off needs nothing.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			AppLogger.writeTrace("BacklightManager: screen on, checking sync reminder");
			SyncReminderCheck.checkSyncReminder(context);
		}
	}
}
