// Stand-in for Firebase's event publisher type, implemented by the com.google.firebase.components.zzh event bus.
package com.google.firebase.events;

public interface Publisher {

    void publish(Event<?> event);
}
