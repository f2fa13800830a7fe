/*
 * Hands out one storage handler per key, each created from a class that is set once for the whole
 * program. setStorageHandlerClass must run before getStorageHandler, or getStorageHandler throws.
 * Each new handler is built with the class's no-argument constructor, given its key as name and
 * cached, so later calls with the same key return the same object.
 */
package com.cylevan.core.syncml.handler;

import java.util.Hashtable;

public class StorageHandlerFactory {
    private static StorageHandlerFactory instance = null;
    /**
     * The class must extend AbstractStorageHandler, since new instances are cast to it; changing
     * the class later does not affect handlers already cached.
     */
    private Class storageHandler = null;
    private Hashtable storages = new Hashtable();


    public static final String SYNC_PROFILES = "syncProfiles";


    private StorageHandlerFactory() {}


    public static void setStorageHandlerClass(Class handler) {
        getInstance().storageHandler = handler;
    }


    private static StorageHandlerFactory getInstance() {
        if(instance == null) {
            instance = new StorageHandlerFactory();
        }
        return instance;
    }


    public static StorageHandler getStorageHandler(String key) {
        StorageHandlerFactory thisInstance = getInstance();
        if(thisInstance.storageHandler == null)
            throw new IllegalStateException("StorageHandler class not set: " + key);

        // synchronize so that a handler for the same key is not created in parallel
        AbstractStorageHandler sHandler = null;
        synchronized(thisInstance.storages) {
            sHandler = (AbstractStorageHandler) thisInstance.storages.get(key);
            if(sHandler == null) {
                try {
                    sHandler = (AbstractStorageHandler) thisInstance.storageHandler.newInstance();
                    sHandler.setName(key);
                    thisInstance.storages.put(key, sHandler);
                }
                catch(InstantiationException e) {
                    // Instantiation failures surface as IllegalStateException carrying only the
                    // message, and nothing is cached for the key, so a later call tries again.
                    throw new IllegalStateException(e.getMessage());
                }
                catch(IllegalAccessException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
        return sHandler;
    }
}
