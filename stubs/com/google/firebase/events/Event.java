// Stand-in for Firebase's event type, used by the com.google.firebase.components.zzh event bus.
package com.google.firebase.events;

/**
 * An event, delivered to the handlers subscribed to its type.
 */
public class Event<T> {

    private final Class<T> type;

    public Event(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
