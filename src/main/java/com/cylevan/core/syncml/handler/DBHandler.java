package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;

import java.util.Vector;

/**
 * Access to the local stores, each call routed by data type.
 */
public interface DBHandler {
    public void finalizeitem(int dataType, SyncItem item);
    public void removeAllItems(DataStoreItem dataStoreItem);
    public boolean select(DataStoreItem dataStoreItem, int dataType, boolean changedOnly, Vector items);
    public void finish(DataStoreItem dataStoreItem);
    public boolean add(int dataType, SyncItem item);
    public boolean upd(int dataType, SyncItem item);
    public boolean mov(int dataType, SyncItem item);
    public boolean del(int dataType, SyncItem item);
    public void initialize(DataStoreItem dataStoreItem);
    public void processServerData(int dataType, Vector items);
    public boolean loadData(int dataType, SyncItem item);
    public ItemDBHandler getItemDB(int dataType);
}
