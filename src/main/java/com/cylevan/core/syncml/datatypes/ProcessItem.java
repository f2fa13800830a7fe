package com.cylevan.core.syncml.datatypes;

public class ProcessItem {
	public SyncItem 	syncItem;
	public String 		source;
	public String 		target;
	public int 			cmdID;
	public int 			rcCode;
	public boolean 		processItem;
	public byte 		tok;
	public boolean		done 	= false;
	public boolean		hasMoreData = false;
	public boolean		noResp = false;
	public boolean success;
	
	public ProcessItem(SyncItem syncItem, String source, String target, int cmdID, int rcCode, byte tok, boolean processItem)
	{
		this.syncItem 	= syncItem;
		this.source		= source;
		this.target		= target;
		this.cmdID		= cmdID;
		this.rcCode		= rcCode;
		this.processItem= processItem;
		this.tok		= tok;
	}

	/**
	 * For an item to process: result code 0 and processItem true.
	 */
	public ProcessItem(SyncItem syncItem, String source, String target, int cmdID, byte tok)
	{
		this(syncItem, source, target, cmdID, 0, tok, true);
	}
	
	/**
	 * For a status-only entry: no SyncItem and processItem false.
	 */
	public ProcessItem(String source, String target, int cmdID, int rcCode, byte tok)
	{
		this(null, source, target, cmdID, rcCode, tok, false);
	}
	
}
