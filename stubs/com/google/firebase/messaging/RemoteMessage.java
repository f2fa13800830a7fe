// Stand-in for Firebase Cloud Messaging's push message (Google Play services is not on this device).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its key/value data.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Builds a message from data entries.
     */
    public static class Builder {
        private final Map<String, String> data = new HashMap<String, String>();

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<String, String>(data));
        }
    }
}
