package com.cylevan.core.syncml.handler;

/**
 * Base of the storage handlers that StorageHandlerFactory creates: it keeps the storage name.
 */
public abstract class AbstractStorageHandler implements StorageHandler {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
