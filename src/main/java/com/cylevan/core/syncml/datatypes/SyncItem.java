/*
 * Holds one item exchanged in a sync session: its command, client and server IDs, MIME type,
 * status and payload, plus streaming bookkeeping. The payload can sit in memory in m_Data or be
 * streamed through the ItemDBHandler given at construction. openL, read, write, getOverallLength
 * and close forward to that handler with this item as the first argument.
 */
package com.cylevan.core.syncml.datatypes;

import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.ItemDBHandler;

public class SyncItem
{
	public int m_CmdID;
    public int m_Command;
    /**
     * Every constructor sets size and command ID to -1 and status to 0; they keep those values
     * until set later.
     */
    public IntHolder m_Size = new IntHolder();
	public String m_ClientID; 
    public  String m_ServerID; 
    public String m_MIMEType; 
    public boolean m_Processed;
    public  int m_Status; 
    //data type of the item
    public long m_DataType;
    public int m_MsgID;
    //item payload
    public char[] m_Data; 
    //parent ID on the client
    public String m_ClientParentID; 
    public boolean m_IsStreamingItem = false;
    public long m_OverallBytesRead = 0;
    public long m_LastBytesRead;
    public  int headerlen=0;
    public int m_hashCode=0;
    public static String FILE_PREFIX="file://";
    // No file initially
	public String m_fileName=null;
	private ItemDBHandler db;



    
    /**
     * The two full constructors set command, client ID, MIME type and data type. Only the second
     * sets the streaming flag; otherwise it stays false.
     */
    public SyncItem(int command, 
	    String clientID, 
	    String MIMEType, 
	    long dataType,
	    ItemDBHandler db)
    {
	headerlen=0;
       this.m_Command = command;
       this.m_ClientID = clientID;
       this.m_MIMEType = MIMEType;
       this.m_Processed = false;
       this.m_Status = 0;
       this.m_CmdID = -1;
       this.m_Size.value = -1;
       this.m_DataType = dataType;
       this.db = db;
    }
    
    public SyncItem(int command, 
	    String clientID, 
	    String MIMEType, 
	    long dataType, boolean isStreamingItem,
	    ItemDBHandler db)
    {
       this.m_Command = command;
       this.m_ClientID = clientID;
       this.m_MIMEType = MIMEType;
       this.m_IsStreamingItem = isStreamingItem;
       this.m_Processed = false;
       this.m_Status = 0;
       this.m_CmdID = -1;
       this.m_Size.value = -1;
       this.m_DataType = dataType;
       this.db = db;
    }
    /**
     * Leaves command, IDs and MIME type at their defaults (0 or null) for the caller to fill in.
     */
    public SyncItem(ItemDBHandler db)
    {
       this.m_Size.value = -1;
       this.m_Processed = false;
       this.m_Status = 0;
       this.m_CmdID = -1;
       this.headerlen=0;
       this.db = db;
     
    }

	/**
	 * @return the isStreamingItem
	 */
	public boolean isStreamingItem() {
		return m_IsStreamingItem;
	}

	/**
	 * @param isStreamingItem the isStreamingItem to set
	 */
	public void setStreamingItem(boolean isStreamingItem) {
		this.m_IsStreamingItem = isStreamingItem;
	}

	/**
	 * @return the data
	 */
	public char[] getM_Data() {
		return m_Data;
	}

	/**
	 * @param data the data to set
	 */
	public void setM_Data(char[] data) {
		this.m_Data = data;
	}

	/**
	 * @param data the data to append
	 */
	public void appendM_Data(char[] data) 
	{
		if(this.m_Data!=null)
		{
			char[] newdata = new char[this.m_Data.length+data.length];
			System.arraycopy(this.m_Data, 0, newdata, 0, this.m_Data.length);
			System.arraycopy(data, 0, newdata, this.m_Data.length, data.length);
			m_Data = newdata;
		}
		else
			this.m_Data = data;
	}
	/**
	 * Opens the item through the handler, using its client and server IDs.
	 */
	public boolean openL()
	{
		return db.open(this, m_ClientID, m_ServerID);
	}
	/**
	 * Passes m_fileName to the handler; it is null unless set.
	 */
	public void close(boolean flush)
	{
		db.close(this, flush, m_fileName);
	}

	public char[] read(long length)
	{
		return db.read(this, length);
	}
	public boolean write(char[] data, int bytesUsed)
	{
		return db.write(this, data, bytesUsed);
	}
	public long getOverallLength(boolean flush)
	{
		return db.getOverallLength(this, flush);
	}

	public void closeStreams()
		{
		db.closeStreams();
	}
}
