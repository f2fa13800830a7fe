// Stand-in for Firebase Cloud Messaging's service base class (Google Play services is not on this device).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain started service. A push is handed to it by calling onMessageReceived with a
 * RemoteMessage built by RemoteMessage.Builder.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each push; subclasses act on its data. The base ignores it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
