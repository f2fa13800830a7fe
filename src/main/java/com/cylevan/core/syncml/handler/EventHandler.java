/*
 * Dispatches numbered events to the listeners registered for each event id, through one shared
 * instance created on first use. registerEventListener appends a listener to the list kept for its
 * id. postEvent calls notifyEvent on each listener of that id with the same two ints and two
 * objects. deregisterEventListener takes a listener off the list again.
 */
package com.cylevan.core.syncml.handler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventHandler {
    private static EventHandler instance = null;
    /**
     * Maps an Integer event id to a Vector of listeners in registration order; an id's Vector
     * stays in the map after its last listener is removed.
     */
    private Hashtable listeners = new Hashtable();

    public static final int EVENT_ABORT = 0;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS_FINISHED = 1;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS = 2;
    public static final int RELOAD_REMOTE_CUSTOMIZATION = 3;
    public static final int RELOAD_MISSING_REMOTE_CUSTOMIZATION_IMAGES = 4;
    public static final int START_FOREGROUND_SYNC = 5;
    public static final int CLIENT_IS_RUNNING = 6;
    public static final int CLIENT_IS_TERMINATING = 7;
    public static final int CLIENT_IS_SYNCHRONISING = 8;
    public static final int CLIENT_FINISHED_SYNCHRONISING = 9;
    public static final int CONFIGURATION_CHANGED = 10;
    public static final int REMOTE_CUSTOMIZATION_PROGRESS_ERROR = 11;
    public static final int PLUGIN_PUT_CONFIG = 12;


    public static EventHandler getInstance() {
        if(instance == null)
            instance = new EventHandler();
        return instance;
    }


    /**
     * Duplicates are not checked, so a listener registered twice for one id is notified twice for
     * each event.
     */
    public void registerEventListener(EventListener listener, int eventId) {
        Vector v = (Vector) listeners.get(new Integer(eventId));
        if(v == null) {
            v = new Vector();
            listeners.put(new Integer(eventId), v);
        }
        v.addElement(listener);
    }


    public void postEvent(int eventId, int arg1, int arg2, Object obj1, Object obj2) {
        Vector v = (Vector) listeners.get(new Integer(eventId));
        if(v == null)
            return;
        // Iterating over a copy lets a listener register or deregister during notification without
        // changing this pass.
        Enumeration listenerList = ((Vector) v.clone()).elements();
        while(listenerList.hasMoreElements()) {
            EventListener listener = (EventListener) listenerList.nextElement();
            if(listener != null)
                listener.notifyEvent(eventId, arg1, arg2, obj1, obj2);
        }
    }


    /**
     * Removes only the first matching entry; an unknown id or listener leaves everything
     * unchanged.
     */
    public void deregisterEventListener(EventListener listener, int eventId) {
        Vector v = (Vector) listeners.get(new Integer(eventId));
        if(v == null)
            return;
        v.removeElement(listener);
    }
}
