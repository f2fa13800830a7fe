package app.sync;

import com.cylevan.core.syncml.datatypes.DataStoreItem;

/**
 * DataStore entry item. This object holds the configuration data and the sync statistics of one
 * synchronized data store.
 */
public class DataStoreItemImpl implements DataStoreItem {
    /**
     * Login of user for authentication of access to the server.
     */
    private String login;

    /**
     * Password of user for authentication of access to the server.
     */
    private String password;

    /**
     * Synchronization type.
     */
    private int syncType;

    /**
     * Data type.
     */
    private int dataType;

    /**
     * MIME type of data on the server to synchronize.
     */
    private String mimeType;

    /**
     * Name of the target datastore on server.
     */
    private String serverDB;

    /**
     * Name of the local source datastore.
     */
    private String clientDB;

    /**
     * State of the server.
     */
    private int serverState;

    /**
     * Last sync anchor.
     */
    private String lastAnchor;

    /**
     * Next sync anchor.
     */
    private String nextAnchor;

    /**
     * Date of the last sync.
     */
    private long lastSyncDate;

    /**
     * Stays false until setActive is called.
     */
    private boolean active;

    private boolean dirty;

    /**
     * Holds -1 from the constructor until a status is stored.
     */
    private int lastSyncStatus;

    private boolean includedInLastSync;

    // ////////////////////////////////////////////////
    // Statistics
    // ////////////////////////////////////////////////

    private int totalSyncItems;

    /**
     * Counters named ...Client count changes the server sent to this client. Those named ...Server
     * count changes this client sent to the server, as the getter docs state. init() zeroes all of
     * them.
     */
    private int addClientCount;

    private int delClientCount;

    private int delServerCount;

    private int failClientCount;

    private int failServerCount;

    private int addServerCount;

    private int updClientCount;

    private int updServerCount;

    // ////////////////////////////////////////////////
    // Statistic methods:
    // ////////////////////////////////////////////////

    /**
     * Returns the number of entries that failed on the server during synchronization.
     * 
     * @return Returns synchronization error count on server.
     */
    @Override
    public int getM_FailServer() {
        return failServerCount;
    }

    /**
     * Plain assignment with no range check; negative values are stored as given.
     */
    @Override
    public void setM_FailServer(final int value) {
        failServerCount = value;
    }

    /**
     * Returns the number of entries sent from client to server during synchronization.
     * 
     * @return Returns synchronization add count on server.
     */
    @Override
    public int getM_AddServer() {
        return addServerCount;
    }

    @Override
    public void setM_AddServer(final int value) {
        addServerCount = value;
    }

    /**
     * Returns the number of entries updated from client during synchronization.
     * 
     * @return Returns synchronization updates from client.
     */
    @Override
    public int getM_UpdServer() {
        return updServerCount;
    }

    @Override
    public void setM_UpdServer(final int value) {
        updServerCount = value;
    }

    /**
     * Returns the number of entries deleted from client during synchronization.
     * 
     * @return Returns synchronization deleted from client.
     */
    @Override
    public int getM_DelServer() {
        return delServerCount;
    }

    @Override
    public void setM_DelServer(final int value) {
        delServerCount = value;
    }

    /**
     * Returns the number of entries that failed on the client during synchronization.
     * 
     * @return Returns synchronization error count on client.
     */
    @Override
    public int getM_FailClient() {
        return failClientCount;
    }

    @Override
    public void setM_FailClient(final int value) {
        failClientCount = value;
    }

    /**
     * Returns the number of entries sent from server to client during synchronization.
     * 
     * @return Returns the add count from server.
     */
    @Override
    public int getM_AddClient() {
        return addClientCount;
    }

    @Override
    public void setM_AddClient(final int value) {
        addClientCount = value;
    }

    /**
     * Returns the number of entries updated from server during synchronization.
     * 
     * @return Returns synchronization updates from server.
     */
    @Override
    public int getM_UpdClient() {
        return updClientCount;
    }

    @Override
    public void setM_UpdClient(final int value) {
        updClientCount = value;
    }

    /**
     * Returns the number of entries deleted from server during synchronization.
     * 
     * @return Returns synchronization deleted from server.
     */
    @Override
    public int getM_DelClient() {
        return delClientCount;
    }

    @Override
    public void setM_DelClient(final int value) {
        delClientCount = value;
    }

    /**
     * Stored on its own, not derived from the per-kind counters. init() resets it as well.
     */
    @Override
    public void setM_TotalSyncItems(final int totalSyncItems) {
        this.totalSyncItems = totalSyncItems;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_TotalSyncItems() getM_TotalSyncItems
     */
    @Override
    public int getM_TotalSyncItems() {
        return totalSyncItems;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#init() init()
     */
    @Override
    public void init() {
        // Zeroes only the statistics and folds the sync type. Login, password, anchors, last sync
        // date, status and flags are kept.
        addServerCount = 0;
        updServerCount = 0;
        delServerCount = 0;
        addClientCount = 0;
        updClientCount = 0;
        delClientCount = 0;
        failClientCount = 0;
        failServerCount = 0;
        totalSyncItems = 0;
        // Replace sync types 201 and 203 with 200 and 202
        if (syncType == 201) {
            syncType = 200;
        }

        // The two replacements cover disjoint values, so a repeated call changes nothing further.
        if (syncType == 203) {
            syncType = 202;
        }
    }

    /**
     * All other fields keep Java defaults (0, false, null) until set.
     */
    public DataStoreItemImpl() {
        lastSyncStatus = -1;
        dirty = false;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setDataType setDataType()
     */
    @Override
    public void setDataType(final int value) {
        dataType = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getDataType() getDataType
     */
    @Override
    public int getDataType() {
        return dataType;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLogin setLogin()
     */
    @Override
    public void setLogin(final String value) {
        login = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLogin() getLogin
     */
    @Override
    public String getLogin() {
        return login;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setPassword setPassword()
     */
    @Override
    public void setPassword(final String value) {
        password = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getPassword() getPassword
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLastSyncStatus
     *      setLastSyncStatus()
     */
    @Override
    public void setLastSyncStatus(final int value) {
        lastSyncStatus = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLastSyncStatus
     *      getLastSyncStatus()
     */
    @Override
    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setActive setActive()
     */
    @Override
    public void setActive(final boolean value) {
        active = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#isActive() isActive()
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setIncludedInLastSync
     *      setIncludedInLastSync()
     */
    @Override
    public void setIncludedInLastSync(final boolean value) {
        includedInLastSync = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#isIncludedInLastSync
     *      isIncludedInLastSync()
     */
    @Override
    public boolean isIncludedInLastSync() {
        return includedInLastSync;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setMimeType setMimeType()
     */
    @Override
    public void setMimeType(final String value) {
        mimeType = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getMimeType() getMimeType
     */
    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setClientDB setClientDB()
     */
    @Override
    public void setClientDB(final String value) {
        clientDB = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getClientDB() getClientDB
     */
    @Override
    public String getClientDB() {
        return clientDB;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setServerDB setServerDB()
     */
    @Override
    public void setServerDB(final String value) {
        serverDB = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getServerDB() getServerDB
     */
    @Override
    public String getServerDB() {
        return serverDB;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_SyncType setM_SyncType()
     */
    @Override
    public void setM_SyncType(final int value) {
        syncType = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_SyncType() getM_SyncType
     */
    @Override
    public int getM_SyncType() {
        return syncType;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLastAnchor setLastAnchor()
     */
    @Override
    public void setLastAnchor(final String value) {
        lastAnchor = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLastAnchor() getLastAnchor
     */
    @Override
    public String getLastAnchor() {
        return lastAnchor;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setNextAnchor setNextAnchor()
     */
    @Override
    public void setNextAnchor(final String value) {
        nextAnchor = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getNextAnchor() getNextAnchor
     */
    @Override
    public String getNextAnchor() {
        return nextAnchor;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setServerState setServerState()
     */
    @Override
    public void setServerState(final int value) {
        serverState = value;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getServerState() getServerState
     */
    @Override
    public int getServerState() {
        return serverState;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLastSyncDate() getLastSyncDate
     */
    @Override
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLastSyncDate setLastSyncDate()
     */
    @Override
    public void setLastSyncDate(final long value) {
        lastSyncDate = value;
    }
}
