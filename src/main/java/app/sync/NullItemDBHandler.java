/*
 * Item database handler that stores nothing: its boolean operations return false, getOverallLength
 * returns 0, read returns null and the remaining callbacks have empty bodies. SyncDbRouter creates
 * it for data type 4, so a store of that type offers no items and accepts no changes.
 */
package app.sync;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;

import java.util.Vector;

public final class NullItemDBHandler
  implements ItemDBHandler
{
  @Override
  public final boolean add(SyncItem syncItem)
  {
    return false;
  }

  @Override
  public final void close(SyncItem syncItem, boolean flag, String s)
  {
  }

  @Override
  public final boolean del(SyncItem syncItem)
  {
    return false;
  }

  @Override
  public final void finalizeItem(SyncItem syncItem)
  {
  }

  @Override
  public final void finish()
  {
  }

  @Override
  public final boolean getAllItems(Vector vector, DataStoreItem dataStoreItem)
  {
    // SyncDbRouter.select empties the vector before calling, so a full sync of this store gathers
    // no items.
    return false;
  }

  @Override
  public final boolean getChangedItems(Vector vector)
  {
    return false;
  }

  @Override
  public final long getOverallLength(SyncItem syncItem, boolean flag)
  {
    return 0L;
  }

  @Override
  public final void init()
  {
  }

  @Override
  public final boolean loadData(SyncItem syncItem)
  {
    // SyncDbRouter.loadData passes this false on, unlike the true it returns for types with no
    // handler yet.
    return false;
  }

  @Override
  public final boolean mov(SyncItem syncItem)
  {
    return false;
  }

  @Override
  public final void notifyEvent(int event, int arg1, int arg2, Object obj1, Object obj2)
  {
  }

  @Override
  public final boolean open(SyncItem syncItem, String s1, String s2)
  {
    return false;
  }

  @Override
  public final void processItems(Vector items)
  {
  }

  @Override
  public final char[] read(SyncItem syncItem, long length)
  {
    // Returns null rather than an empty array, so callers get no content at all.
    return null;
  }

  @Override
  public final void removeAllItems()
  {
  }

  @Override
  public final boolean upd(SyncItem syncItem)
  {
    return false;
  }

  @Override
  public final boolean write(SyncItem syncItem, char[] data, int length)
  {
    return false;
  }

  @Override
  public final void closeStreams()
  {
  }
}
