package com.cylevan.core.syncml.handler;

/**
 * Listener registered with EventHandler for one or more event ids.
 */
public interface EventListener {
    public void notifyEvent(int eventId, int arg1, int arg2, Object obj1, Object obj2);
}
