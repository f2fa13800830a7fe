/*
 * Contract for a named storage holding one object that can be opened, written, read, closed and
 * deleted.
 */
package com.cylevan.core.syncml.handler;

public interface StorageHandler {
    public void open();
    public void close();
    public void setName(String key);
    public void writeStorage(Object o);
    public Object readStorage();
    public void deleteStorage();
}
