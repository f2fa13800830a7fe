/*
 * Wraps one DataStoreItem for a sync run and drives its data exchange through a DBHandler. The
 * constructor binds the item to a server database name from the selected profile. initializeSync
 * prepares the store, and initData fills the outgoing list according to the sync mode.
 * processServerData tallies the server's changes into the item's client counters and sets status
 * codes, and finishSync hands the item back to the handler. Anchors, sync mode and MIME type pass
 * straight through to the wrapped item, so the engine keeps little state of its own beyond the
 * outgoing list, the pending item and the sending flags.
 */
package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import com.cylevan.core.syncml.handler.DBHandler;

import java.util.Enumeration;
import java.util.Vector;

import app.sync.ProfileManager;

public class SCLEngine extends Vector 
{
    /**
     * Data-type codes, compared against the wrapped item's getDataType(); apart from fDummy they
     * are distinct powers of two (1, 2, 4, 8, 16 and 512 for fNotes).
     */
    public static final int fDummy = 0;
    public static final int fContacts = 1;
    public static final int fAppointments = 2;
    public static final int fTasks = 4;
    public static final int fMail = 16;
    public static final int fSMS = 8;
    /**
     * Sync-mode codes, compared against the item's sync type in initData; they sit at 200 to 205
     * and 240, clear of the data-type codes.
     */
    public static final int fFastSync = 200;
    public static final int fSlowSync = 201;
    public static final int fOneWayClient = 202;
    public static final int fRefreshClient = 203;
    public static final int fOneWayServer = 204;
    public static final int fRefreshServer = 205;
    public static int fNotes = 512;
    public static final int fNonDestructiveRestore = 240;
    public static final int ECO_NOSPACE = 10021;
    /**
     * Items collected by initData for sending; getNumberOfChanges reports its size.
     */
    private Vector m_DataList;
    private DataStoreItem m_DataStoreItem;
    private SyncItem m_MoreItem;
    /**
     * The constructor resets these flags to false and the pending item to null; after that they
     * change only through their setters.
     */
    private boolean m_StartSentData;
    private boolean m_AllDataSent;
    private boolean isStreaming;

	/**
	 * Only forwards to the constructor, so each call builds a new engine.
	 */
	public static SCLEngine getSCLEngine(DataStoreItem dsi, Context context)
	{
		return new SCLEngine(dsi, context);
	}
	
    
    public SCLEngine(DataStoreItem dsi, Context context)
    {
	setDataStoreItem(dsi);
	setDataList(new Vector());
	setStartSentData(false);
	setAllDataSent(false);
	setMoreItem(null);
	// The server DB name comes from the profile selected when the engine is built. fDummy, SMS and
	// notes have no setServerDB call here, so they keep whatever server DB the item already had.
	ProfileManager pm = ProfileManager.getInstance(context);
	SyncProfile s = pm.getSelectedProfile();
        switch(getDataStoreItem().getDataType()){
        case fDummy:
            break;
        case fContacts:
            getDataStoreItem().setServerDB(s.getContactServerDBName());
            break;
        case fAppointments:
            getDataStoreItem().setServerDB(s.getAppointmentServerDBName());
            break;
        case fMail:
            getDataStoreItem().setServerDB(s.getEMailServerDBName());
            break;
        case fTasks:
            getDataStoreItem().setServerDB(s.getTaskServerDBName());
            break;
        }
    }
    /**
     * Returns the same value as getDataType; both read the wrapped item's data type.
     */
    public int getM_DataType() {
	return this.m_DataStoreItem.getDataType();
    }
    public String getClientDB() {
	return this.m_DataStoreItem.getClientDB();
    }
    public int getSyncType()
    {
        return this.m_DataStoreItem.getM_SyncType();
    }

    public String getServerDB() {
    return this.m_DataStoreItem.getServerDB();
    }
    public String getLastAnchor() {
        return this.m_DataStoreItem.getLastAnchor();
    }
    public void setLastAnchor(String LastAnchor) {
        this.m_DataStoreItem.setLastAnchor(LastAnchor);
    }
    public String getNextAnchor() {
        return this.m_DataStoreItem.getNextAnchor();
    }
    public void setNextAnchor(String NextAnchor) {
        this.m_DataStoreItem.setNextAnchor(NextAnchor);
    }


    public void setSyncType(int syncType)
    {
	this.m_DataStoreItem.setM_SyncType(syncType);        
    }

	/**
	 * Slow sync and refresh-from-client call select with isFastSync false. Fast sync,
	 * non-destructive restore and one-way-from-client call it with true. Refresh-from-server and
	 * one-way-from-server only clear state and return early.
	 */
	public void initData(DBHandler db)
	{
        int syncType = getDataStoreItem().getM_SyncType();
        boolean isFastSync = false;
        
        if(syncType == fSlowSync || syncType == fRefreshClient)
        	isFastSync = false;
        else
        	if(syncType == fFastSync ||
        		syncType == fNonDestructiveRestore ||
        		syncType == fOneWayClient)
        	isFastSync = true;
        else
        	if(syncType == fRefreshServer)
        	{
        	// Both the outgoing list and the handler's stored items are emptied before returning,
        	// and no select is run.
        	getDataList().removeAllElements();
        	db.removeAllItems(this.getDataStoreItem());
        	return;
        	}
        else
        	if(syncType == fOneWayServer)
        	{
        	//Nothing is sent to the server
        	getDataList().removeAllElements();
        	return;
        	}
        else
            {
        	//Unknown sync types fall back to slow sync
        	getDataStoreItem().setM_SyncType(fSlowSync);
        	// Only the mode changes here; select is not called, so the list keeps what it held. A
        	// later initData call on this engine would then take the slow-sync path.
        	return;
            }
            
        // The handler is given the existing list, which is not cleared on this path before the
        // call.
        db.select(getDataStoreItem(), getDataType(), isFastSync, getDataList());

        if(!isFastSync)
        	if(getDataStoreItem().getM_SyncType() == fFastSync)
            	getDataStoreItem().
                	setM_SyncType(fSlowSync);
        	else
            	if(getDataStoreItem().getM_SyncType() == fOneWayClient)
                	getDataStoreItem().
                	setM_SyncType(fRefreshClient);
        }
	    /**
	     * This is 0 before initData has filled the list, and after a refresh-from-server or
	     * one-way-from-server run has cleared it.
	     */
	    public int getNumberOfChanges()
	    {
	        return( this.getDataList().size());
	    }

    public void finishSync(DBHandler handler)
    {
        handler.finish(getDataStoreItem());
    }
    /**
     * The item's init() runs before the handler's initialize sees it.
     */
    public void initializeSync(DBHandler handler)
    {
        this.getDataStoreItem().init();
        handler.initialize(getDataStoreItem());
    }


    public String getMIMEType() {
        return this.m_DataStoreItem.getMimeType();
    }
    /**
     *Processes the items received from the server and sets their status codes.
     *@param items the received ProcessItem objects
     */
    public boolean processServerData(Vector items, DBHandler db)
    {
            // The handler runs before the loop. The loop then reads each ProcessItem's success
            // flag to update the item's counters and codes.
            db.processServerData(getDataType(), items);
	    Enumeration itemsEnum = items.elements();
            while(itemsEnum.hasMoreElements())
            {
        	ProcessItem processingItem = (ProcessItem)itemsEnum.nextElement();
        	SyncItem syncItem = processingItem.syncItem;
        	// Items with processItem false are skipped entirely: no counter changes, and their
        	// rcCode is left as it was.
        	if(processingItem.processItem)
        	{
        	    // Commands 1 to 3 each raise one counter on success (AddClient, UpdClient,
        	    // DelClient) and FailClient otherwise. For example, a failed command 3 gets status
        	    // 211 and one more FailClient. A successful command 3 gets 200 and one more
        	    // DelClient. rcCode always copies the status chosen.
        	    if(syncItem.m_Command == 1)
        	    {
        		if(!processingItem.success)
        		{
        		    this.getDataStoreItem().setM_FailClient
        			(this.getDataStoreItem().
        			    getM_FailClient()+1);
        		    syncItem.m_Status = 510;
        		}
        		else
        		{
        		    this.getDataStoreItem().
        		    	setM_AddClient
        		    	(getDataStoreItem().getM_AddClient()+1);
        		    
        		    syncItem.m_Status = 201;
        		}
        		processingItem.rcCode = syncItem.m_Status;
        	    }
        	    else 
        		if(syncItem.m_Command == 2)
        		{
        		    if(!processingItem.success)
        		    {
        			this.getDataStoreItem().setM_FailClient
        				(this.getDataStoreItem().
        				    getM_FailClient()+1);
        			    syncItem.m_Status = 510;
        		    }
        		    else
        		    {
        			getDataStoreItem().setM_UpdClient
        				(this.getDataStoreItem().
        				    getM_UpdClient()+1);
        				syncItem.m_Status = 201;
        		    }
        		    processingItem.rcCode = syncItem.m_Status;
        		}
        		else 
        		if(syncItem.m_Command == 3)
        		{
        		    if(!processingItem.success)
        		    {
        			this.getDataStoreItem().setM_FailClient
        				(getDataStoreItem().
        				    getM_FailClient()+1);
        			    syncItem.m_Status = 211;
        		    }
        		    else
        		    {
        			getDataStoreItem().setM_DelClient
        				(getDataStoreItem().
        				    getM_DelClient()+1);
        				syncItem.m_Status = 200;
        		    }
        		    processingItem.rcCode = syncItem.m_Status;
        		}
        		else if(syncItem.m_Command == 4)
        		{
        		    if(!processingItem.success)
        		    {
        			this.getDataStoreItem().setM_FailClient
        				(getDataStoreItem().
        				    getM_FailClient()+1);
        			    syncItem.m_Status = 510;
        		    }
        		    else
        		    {
        			syncItem.m_Status = 201;
        		    }
        		    processingItem.rcCode = syncItem.m_Status;
        		}
        		else    processingItem.rcCode = 500;
        		// folder items are rejected
        		if(syncItem.m_MIMEType.equals("application/vnd.omads-folder+xml"))
        		{
        		    processingItem.rcCode = 500;
        		}
        	}
            }
            // Returns true in every case; outcomes show only in the counters and codes.
            return true;
    }
    public void setAllDataSent(boolean sent)
    {
	this.m_AllDataSent = sent;
    }
    public boolean isAllDataSent()
    {
	return this.m_AllDataSent;
    }
    public void setStartSentData(boolean sent)
    {
	this.m_StartSentData = sent;
    }
    public boolean isStartSentData()
    {
	return this.m_StartSentData;
    }
    public void setDataList(Vector datalist)
    {
	this.m_DataList = datalist;
    }
    public Vector getDataList()
    {
	return this.m_DataList;
    }
    public void setMoreItem(SyncItem moreItem)
    {
	this.m_MoreItem = moreItem;
    }
    public SyncItem getMoreItem()
    {
	return this.m_MoreItem;
    }
    void setDataStoreItem(DataStoreItem dataStoreItem)
    {
	this.m_DataStoreItem = dataStoreItem;
    }
    public DataStoreItem getDataStoreItem()
    {
	return m_DataStoreItem;
    }

    public int getDataType() {
        return this.m_DataStoreItem.getDataType();
    }


    /**
     * @param streaming the streaming to set
     */
    public void setStreaming(boolean streaming) {
	this.isStreaming = streaming;
    }


    /**
     * @return the streaming
     */
    public boolean isStreaming() {
        return isStreaming;
    }
    
    /**
     * Hands loading of the item's payload to the handler, keyed by this engine's data type, and
     * returns the handler's result.
     */
    public boolean getItemData(SyncItem i, DBHandler db)
    {
	return (db.loadData(getDataType(), i));

    }
    	


}
