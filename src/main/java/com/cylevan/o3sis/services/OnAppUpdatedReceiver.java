package com.cylevan.o3sis.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.cylevan.core.syncml.datatypes.SyncProfile;

import app.sync.AppLogger;
import app.sync.ProfileManager;
import app.sync.SsoPreferences;

/**
 * Migrates an unencrypted session id to secure storage when the application is updated.
 */
public class OnAppUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.writeTrace("OnAppUpdatedReceiver.onReceive");
        Bundle extras = intent.getExtras();

        // Only act for this app: MY_PACKAGE_REPLACED (sent with no extras), or a broadcast whose
        // EXTRA_UID is this process's uid. If the extra is absent, getInt yields 0.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) || Process.myUid() == extras.getInt(Intent.EXTRA_UID)) {
            // Check whether a session id is still stored in unencrypted form
            AppLogger.writeTrace("OnAppUpdatedReceiver: Application is Updated. Checking if session id exists in unencrypted form");
            String encodedSid = SsoPreferences.getHttpsSid(context);
            // A null or empty value means there is nothing to migrate.
            if (encodedSid != null && !encodedSid.isEmpty()) {
                AppLogger.writeTrace("OnAppUpdatedReceiver: old sid detected. Migrating it to store securely");
                ProfileManager pm = ProfileManager.getInstance(context);
                SyncProfile sp = pm.getSelectedProfile();
                // The plain value is cleared only after it has been written to the selected
                // profile. If this call throws, the value stays in place for the next update
                // broadcast.
                sp.setSSOSessionID(context, encodedSid);
                SsoPreferences.clearHttpsSid(context);
            } else {
                AppLogger.writeTrace("OnAppUpdatedReceiver: old sid doesn't exists");
            }
        }
    }
}
