package com.cylevan.core.syncml.datatypes;

/**
 * One synchronized data store of a profile: its type, local and server database names, MIME
 * type, sync type, anchors, login and the counters of the last sync.
 */
public interface DataStoreItem
{
	public int getDataType();
	public void setDataType(int dataType);
	public boolean isActive();
	public void setActive(boolean active);
	public boolean isIncludedInLastSync();
	public void setIncludedInLastSync(boolean includedInLastSync);
	public String getLogin();
	public void setLogin(String login);
	public String getPassword();
	public void setPassword(String password);
	public String getMimeType();
	public void setMimeType(String mimeType);
	public String getClientDB();
	public void setClientDB(String dbname);
	public String getServerDB();
	public void setServerDB(String dbname);
	public String getLastAnchor();
	public void setLastAnchor(String lastAnchor);
	public String getNextAnchor();
	public void setNextAnchor(String nextAnchor);
	public int getM_SyncType();
	public void setM_SyncType(int type);
	public int getLastSyncStatus();
	public void setLastSyncStatus(int lastSyncStatus);
	public long getLastSyncDate();
	public void setLastSyncDate(long lastSyncDate);
	public int getServerState();
	public void setServerState(int serverState);
	
	public int getM_AddClient();
	public void setM_AddClient(int value);
	public int getM_AddServer();
	public void setM_AddServer(int value);
	public int getM_UpdClient();
	public void setM_UpdClient(int value);
	public int getM_UpdServer();
	public void setM_UpdServer(int value);
	public int getM_DelClient();
	public void setM_DelClient(int value);
	public int getM_DelServer();
	public void setM_DelServer(int value);
	public int getM_FailClient();
	public void setM_FailClient(int value);
	public int getM_FailServer();
	public void setM_FailServer(int value);
	public int getM_TotalSyncItems();
	public void setM_TotalSyncItems(int totalSyncItems);
	
	/**
	 * Zeroes the counters before a session.
	 */
	public void init();
}
