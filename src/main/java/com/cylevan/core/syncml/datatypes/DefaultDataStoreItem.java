package com.cylevan.core.syncml.datatypes;

/**
 * <code>DefaultDataStoreItem</code>
 * <p> Default implementation class for the
 * <code>DataStoreItem</code> interface.
 *
 */
class DefaultDataStoreItem implements DataStoreItem
{
	private int	dataType;
	private boolean 		active;
	private String 			nextAnchor;
	private String 			lastAnchor;
	private String 			clientDB;
	private String 			serverDB;
	private String 			mimeType;
	
	/**
	 * Server-side and client-side counters for a sync. init resets all eight to zero.
	 */
	private int				m_FailServer;
	private int 			m_AddServer;
	private int 			m_UpdServer;
	private int 			m_DelServer;
	private int				m_FailClient;
	private int 			m_AddClient;
	private int 			m_UpdClient;
	private int 			m_DelClient;
	
	/**
	 * Stays 0 until set. The factory sets it for known data types only.
	 */
	private int 			m_SyncType;
	private String       login;
	private String 		password;
	/**
	 * -1 means no sync status has been recorded yet.
	 */
	private int     lastSyncStatus = -1;
	private boolean includedInLastSync;
	
	private int m_serverState;

	private boolean m_refresh;
	
	/*-------------------------- G E T ---------------------------*/

	public String getClientDB()
	{
		return this.clientDB;
	}

	/**
	 * The factory starts the anchors at "0" and "1". Here they are stored as given, with no check
	 * that next differs from last.
	 */
	public String getLastAnchor()
	{
		return this.lastAnchor;
	}

	public String getNextAnchor()
	{
		return this.nextAnchor;
	}

	public String getServerDB()
	{
		return this.serverDB;
	}

	
	/**
	 * Zeroes all eight counters, including the two failure counters that DataStoreItemFactory does
	 * not touch. Names, anchors, flags and status are kept.
	 */
	public void init()
	{
		m_AddServer		= 0;
		m_UpdServer		= 0;
		m_DelServer		= 0;
		m_AddClient		= 0;
		m_UpdClient		= 0;
		m_DelClient		= 0;
		m_FailClient	= 0;
		m_FailServer	= 0;
	}
	
	/** Sets the data type
	* @param	dataType data type
	*/
	
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	
	/** Gets the data type
	* @return	The data type
	*/
	
	public int getDataType()
	{
		return this.dataType;
	}

  /**
   * Sets the login name used for this data source
   * @param login the user name as string
   */
  public void setLogin( String login )
  {
    this.login = login;
  }

  /**
   * Returns the used login user name
   * @return the used user name
   */
  public String getLogin()
  {
    return (login);
  }

  /**
   * Sets the password used for this data source
   * @param password the password as string
   */
  public void setPassword( String password )
  {
    this.password = password;
  }

  /**
   * Returns the password
   * @return the password as string
   */
  public String getPassword()
  {
    return (password);
  }
  
  /** Sets the last sync status.
	* @param	lastSyncStatus the sync status
	*/
	
	public void setLastSyncStatus(int lastSyncStatus)
	{
		this.lastSyncStatus = lastSyncStatus;
	}
	
	/** Gets the last sync status.
	* @return		sync status
	*/
	public int getLastSyncStatus()
	{
		return this.lastSyncStatus;
	}
  /**
   * Flag indicating if this databas has to be synchronized
   * @param active true if DS has to be synchronized, otherwise false
   */
  public void setActive( boolean active )
  {
    this.active = active;
  }
  
  /**
   * Checks if this database will be synchronized
   * @return true if DS has to be synchronized, otherwise false
   */
  public boolean isActive()
  {
    return (active);
  }
  
  public void setIncludedInLastSync(boolean includedInLastSync)
  {
     this.includedInLastSync = includedInLastSync;
  }
  
  public boolean isIncludedInLastSync()
  {
    return this.includedInLastSync;
  }
  /** Set the mime Type of the data store
	* @param mimeType mime type
	*/
  
  public void setMimeType(String mimeType)
  {
    this.mimeType = mimeType;
  }
  
  /** Gets the mime Type of the data store
	* @return mime type
	*/
  
  public String getMimeType()
  {
    return this.mimeType;
  }
  
  /**
   * sets the name of the local client database.
   * @param dbname the name for the local client database
   */
  public void setClientDB( String dbname )
  {
	this.clientDB = dbname;
  }
  
  /**
   * sets the name of the server database.
   * @param dbname the name for the server database
   */
  public void setServerDB( String dbname )
  {
	this.serverDB = dbname;
  }
  
  /**
   * Set the last anchor
   * @param lastAnchor the anchor of the last sync
   */
  public void setLastAnchor(String lastAnchor)
  {
	this.lastAnchor = lastAnchor;
  }
  
  /**
   * Set the next anchor
   * @param nextAnchor the anchor of the next sync
   */
  public void setNextAnchor(String nextAnchor)
  {
	this.nextAnchor = nextAnchor;
  }
  
  /**
   * Alias of getServerDB. Both read serverDB, and setRemoteDatabaseName and setServerDB write the
   * same field, so the last call wins.
   */
  public String getRemoteDatabaseName()
  {
    return (serverDB);
  }
  
  public void setRemoteDatabaseName( String databaseName )
  {
    this.serverDB = databaseName;
  }
  
  /**
   * Alias of getClientDB. setLocalDatabaseName and setClientDB share clientDB the same way.
   */
  public String getLocalDatabaseName()
  {
    return (clientDB);
  }
  
  public void setLocalDatabaseName( String databaseName )
  {
    this.clientDB = databaseName;
  }

	public int getM_FailServer() {
		return m_FailServer;
	}

	public void setM_FailServer(int m_FailServer) {
		this.m_FailServer = m_FailServer;
	}

	public int getM_AddServer() {
		return m_AddServer;
	}

	public void setM_AddServer(int m_AddServer) {
		this.m_AddServer = m_AddServer;
	}

	public int getM_UpdServer() {
		return m_UpdServer;
	}

	public void setM_UpdServer(int m_UpdServer) {
		this.m_UpdServer = m_UpdServer;
	}

	public int getM_DelServer() {
		return m_DelServer;
	}

	public void setM_DelServer(int m_DelServer) {
		this.m_DelServer = m_DelServer;
	}

	public int getM_FailClient() {
		return m_FailClient;
	}

	public int getM_AddClient() {
		return m_AddClient;
	}

	public void setM_AddClient(int m_AddClient) {
		this.m_AddClient = m_AddClient;
	}

	public int getM_UpdClient() {
		return m_UpdClient;
	}

	public void setM_UpdClient(int m_UpdClient) {
		this.m_UpdClient = m_UpdClient;
	}

	public int getM_DelClient() {
		return m_DelClient;
	}

	public void setM_DelClient(int m_DelClient) {
		this.m_DelClient = m_DelClient;
	}
	
	
	/* Get Sync Type */
	public int getM_SyncType() {
		return m_SyncType;
	}
	/* Set Sync Type */
	public void setM_SyncType(int type) {
		m_SyncType = type;
	}

/**
 * @param failClient The failClient to set.
 */
public void setM_FailClient(int failClient) {
	m_FailClient = failClient;
}

public void setRefresh(boolean b) {
	m_refresh = b;
	
}

/**
 * Stored as given; 0 until first set.
 */
public void setServerState(int serverState) {
	m_serverState = serverState;
}

public int getServerState() {
	return m_serverState;
}

/**
 * Not stored: this always returns 0, and setLastSyncDate discards its argument.
 */
@Override
public long getLastSyncDate() {
	return 0;
}

@Override
public void setLastSyncDate(long syncEnd) {
	
}

/**
 * Not stored either: always 0, and the setter keeps nothing.
 */
@Override
public int getM_TotalSyncItems() {
	return 0;
}

@Override
public void setM_TotalSyncItems(int M_TotalSyncItems) {
	
}
}
