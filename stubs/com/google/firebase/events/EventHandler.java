// Stand-in for Firebase's event handler type, used by the com.google.firebase.components.zzh event bus.
package com.google.firebase.events;

public interface EventHandler<T> {

    void handle(Event<T> event);
}
