package com.cylevan.o3sis.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import app.sync.AppLogger;
import app.sync.ApplicationStateTemplate;
import app.sync.DataStoreItemImpl;
import app.sync.DefaultStorageHandler;
import app.sync.DefaultSyncProfile;
import app.sync.ProfileManager;
import app.sync.RemoteCustoUpdater;
import app.sync.UpdateNotifier;

/**
 * BroadcastReceiver for broadcasts that are received after a reboot of the apps device.
 * After receiving this broadcast it sets up the sync implementations, reloads the
 * customization, makes sure a profile is selected and starts the observers again.
 */
public class BootCompletedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Sets up the implementations before the profile and customization calls below. The same
        // set is installed in FCMService.
        StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
        SimpleDateFormat.setImplementation(SimpleDateFormat.class);
        SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
        DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);

        AppLogger.writeTrace("Android System has been restarted! (BootCompletedReceiver)");

        ApplicationStateTemplate.scheduleRemindMeSync(context);

        RemoteCustoUpdater remoteCustoUpdater = new RemoteCustoUpdater(context);
        remoteCustoUpdater.loadRemoteCustomization();

        // A profile named "Default" is created and selected when none is, so that one exists
        // before the observers start.
        if (ProfileManager.getInstance(context).getSelectedProfile() == null) {  //No Profile loaded... therefore create a empty and set it as the selected one
            final SyncProfile profile = ProfileManager.getInstance(context).createEmptySyncProfile("Default");
            ProfileManager.getInstance(context).setSelectedProfile(profile);
        }
        ApplicationStateTemplate.startObservers(context);
        UpdateNotifier.getInstance();
        UpdateNotifier.initStatistics(context);
    }


}
