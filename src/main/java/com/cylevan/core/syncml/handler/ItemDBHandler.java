package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;

import java.util.Vector;

/**
 * Local store of one data type: selects the items to send, applies the items received, and streams
 * an item's data in and out.
 */
public interface ItemDBHandler extends EventListener {
    public boolean add(SyncItem item);
    public void close(SyncItem item, boolean flush, String fileName);
    public boolean del(SyncItem item);
    public void finalizeItem(SyncItem item);
    public void finish();
    public boolean getAllItems(Vector items, DataStoreItem dataStoreItem);
    public boolean getChangedItems(Vector items);
    public long getOverallLength(SyncItem item, boolean flush);
    public void init();
    public boolean loadData(SyncItem item);
    public boolean mov(SyncItem item);
    public boolean open(SyncItem item, String clientID, String serverID);
    public void processItems(Vector items);
    public char[] read(SyncItem item, long length);
    public void removeAllItems();
    public boolean upd(SyncItem item);
    public boolean write(SyncItem item, char[] data, int length);
    public void closeStreams();
}
