// Stand-in for the Firebase helper that zzh.publish uses to deliver one event to one subscriber.
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * Runs one subscriber's handler (the key of the entry) for one event on that subscriber's executor.
 */
final class zzi implements Runnable {

    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable zza(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public void run() {
        zzh.deliver(entry, event);
    }
}
