/*
 * Routes the sync engine's database calls to a handler per data type: 1 goes to contacts, 2 to the
 * calendar handler and 4 to the no-op handler, while 3 and other values do nothing or return
 * false. initialize must run for a store's type before other calls, because it creates that
 * handler lazily and the field is null until then. Operations other than processServerData,
 * loadData and getItemDB first check the shared abort flag and return early; a failure in
 * initialize raises that flag, so later routed calls stop.
 */
package app.sync;

import android.content.ContextWrapper;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.ItemDBHandler;

import java.util.Vector;

public final class SyncDbRouter
  implements DBHandler
{
  /**
   * Passed to the handler constructors in initialize.
   */
  private ContextWrapper context;
  private ContactDbHandler  contactHandler;
  private AndroidAppointmentDB calendarHandler;
  private NullItemDBHandler noopHandler;

  public SyncDbRouter(ContextWrapper contextWrapper)
  {
    context = contextWrapper;
  }

  public final void finalizeitem(int dataType, SyncItem syncItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return;
    switch (dataType)
    {
    default:
      return;
    case 1:
      contactHandler.finalizeItem(syncItem);
      return;
    case 2:
      calendarHandler.finalizeItem(syncItem);
      return;
    // Case 4 has no statements and drops out of the switch to the no-op handler call below; the
    // same shape recurs in the methods that follow.
    case 4:
    }
    noopHandler.finalizeItem(syncItem);
  }

  public final void removeAllItems(DataStoreItem dataStoreItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return;
    // Dispatches on the store's own data type, since no type argument is passed.
    switch (dataStoreItem.getDataType())
    {
    default:
      return;
    case 1:
      contactHandler.removeAllItems();
      return;
    case 2:
      calendarHandler.removeAllItems();
      return;
    case 4:
    }
    noopHandler.removeAllItems();
  }

  public final boolean select(DataStoreItem dataStoreItem, int dataType, boolean changedOnly, Vector items)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    // Cleared before any lookup, so even a false return after the next abort check leaves the
    // vector empty.
    items.removeAllElements();
    // changedOnly selects by the store's type and fetches changed items; otherwise the dataType
    // argument picks the handler, e.g. false with type 2 calls calendarHandler.getAllItems.
    if (changedOnly)
    {
      if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
        return false;
      switch (dataStoreItem.getDataType()) {
      // Type 3 shares the default path and reports false.
      case 3:
      default:
        return false;
      case 1:
        return contactHandler.getChangedItems(items);
      case 2:
        return calendarHandler.getChangedItems(items);
      case 4:
        return noopHandler.getChangedItems(items);
      }
    }
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    switch (dataType) {
    case 3:
    default:
      return false;
    case 1:
      return contactHandler.getAllItems(items, dataStoreItem);
    case 2:
      return calendarHandler.getAllItems(items, dataStoreItem);
    case 4:
    }
    return noopHandler.getAllItems(items, dataStoreItem);
  }

  public final void finish(DataStoreItem dataStoreItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return;
    switch (dataStoreItem.getDataType())
    {
    default:
      return;
    case 1:
      contactHandler.finish();
      return;
    case 2:
      calendarHandler.finish();
      return;
    case 4:
    }
    noopHandler.finish();
  }

  public final boolean add(int dataType, SyncItem syncItem)
  {
    // Returns the handler's own result; type 3, unknown types and an aborted sync give false.
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    switch (dataType) {
    case 3:
    default:
      return false;
    case 1:
      return contactHandler.add(syncItem);
    case 2:
      return calendarHandler.add(syncItem);
    case 4:
    }
    return noopHandler.add(syncItem);
  }

  public final boolean upd(int dataType, SyncItem syncItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    switch (dataType) {
    case 3:
    default:
      return false;
    case 1:
      return contactHandler.upd(syncItem);
    case 2:
      return calendarHandler.upd(syncItem);
    case 4:
    }
    return noopHandler.upd(syncItem);
  }

  public final boolean mov(int dataType, SyncItem syncItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    
    // moving items is not supported for any data type
    return false;
  }

  public final boolean del(int dataType, SyncItem syncItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return false;
    switch (dataType) {
    case 3:
    default:
      return false;
    case 1:
      return contactHandler.del(syncItem);
    case 2:
      return calendarHandler.del(syncItem);
    case 4:
    }
    return noopHandler.del(syncItem);
  }

  public final void initialize(DataStoreItem dataStoreItem)
  {
    if (SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted())
      return;
    // Handlers are created lazily here and then reused, so a type's field stays null until this
    // has run for it. An exception from construction or init() aborts the sync as a database
    // failure, so no later call reaches a handler that is missing or not prepared.
    try {
      switch (dataStoreItem.getDataType()) {
      case 3:
      default:
        return;
      case 1:
        if (contactHandler == null)
          contactHandler = new ContactDbHandler(context);
         contactHandler.init();
         return;
      case 2:
        if (calendarHandler == null)
          calendarHandler = new AndroidAppointmentDB(context);
           calendarHandler.init();
          return;
      case 4:
        if (noopHandler == null)
          noopHandler = new NullItemDBHandler();
           noopHandler.init();
      }
    }
    catch (Exception e) {
      // Records a status on AutoSyncScreen and raises the abort flag that the routing methods
      // above check first.
      AutoSyncScreen.setSyncStatus(2);
      SyncMLClient.getInstance().getSyncTriggerHandler().setAbortSync(true);
      return;
    }
  }

  @Override
  public final void processServerData(int dataType, Vector items)
  {
    // No abort check here; an unknown or uninitialized type leaves handler null and the items are
    // ignored.
    ItemDBHandler handler = null;
    switch (dataType) {
    default:
      break;
    case 1:
      handler = contactHandler;
      break;
    case 2:
      handler = calendarHandler;
      break;
    case 4:
      handler = noopHandler;
    }
    if (handler != null)
      handler.processItems(items);
  }

  @Override
  public final boolean loadData(int dataType, SyncItem anItem)
  {
    ItemDBHandler handler = null;
    switch(dataType)
    {
    case 1:
      handler = contactHandler;
      break;
    case 2:
      handler = calendarHandler;
      break;
    case 4:
      handler = noopHandler;
    }
    if (handler != null) {
      return handler.loadData(anItem);
    }

    // Unknown or uninitialized types report success here, whereas the other boolean methods report
    // false.
    return true;
  }

  @Override
  public final ItemDBHandler getItemDB(int dataType)
  {
    // Returns the current field, which is null until initialize has created it; 0 and unknown
    // types also give null.
    switch(dataType)
    {
    case 0:
      return null;
    case 1:
      return contactHandler;
    case 2:
      return calendarHandler;
    case 4:
      return noopHandler;
    default:
      return null;
    }
  }
}
