package com.cylevan.o3sis.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.sync.AnalyticsTracker;
import app.sync.AppLogger;
import app.sync.AuthValueCodec;
import app.sync.ProfileManager;
import app.sync.SsoPreferences;

/**
 * Receives the data SMS in which the SSO manager sends the session id after a seamless or IMSI
 * sign-in. The message holds the session id encoded as AuthValueCodec reads it; the session id is
 * stored, the auth keys are cleared and the waiting screen is told through the read_sms broadcast.
 */
public final class SMSSeamlessAuthReceiver extends BroadcastReceiver {

	/**
	 * Port of the data SMS. The auth handlers send it to the SSO manager, and the manifest
	 * registers this receiver for it.
	 */
	private static final int SMS_PORT = 16001;

	public static int getSmsPort() {
		return SMS_PORT;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder text = new StringBuilder();
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages != null) {
			for (SmsMessage message : messages) {
				if (message != null && message.getUserData() != null) {
					text.append(new String(message.getUserData()));
				}
			}
		}
		String sid = AuthValueCodec.decode(context, text.toString().trim());
		boolean stored = sid != null && sid.trim().length() > 0;
		AppLogger.writeTrace("Seamless auth SMS received, session id " + (stored ? "stored" : "discarded"));
		if (stored) {
			ProfileManager.getInstance(context).getSelectedProfile().setSSOSessionID(context, sid);
			SsoPreferences.clearAuthKeys(context);
			Intent readIntent = new Intent();
			readIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			readIntent.setAction("com.cylevan.o3sis.handler.read_sms");
			context.sendBroadcast(readIntent);
		}
		AnalyticsTracker.getInstance(context).recordBinaryAuthResult(1, stored);
	}
}
