package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import app.sync.AppConfig;

/**
 * Most members have fixed results: getters return null, 0, false or -1 and setters discard their
 * argument. Only the profile name, login, password, URL, session ID, sync times, the item table
 * and the direct outbox flag are kept.
 */
@Deprecated
public class DefaultSyncProfile implements SyncProfile
{
	protected String profileName = null;
	/**
	 * -1 means "not set". getSyncStart and getSyncEnd then return null rather than a Date at the
	 * epoch.
	 */
	protected long syncStart = -1;
	protected long syncEnd = -1;
	protected long lastSyncDuration;
	/**
	 * getDataStoreItemList returns this table itself, so changes made by callers change the
	 * profile.
	 */
	protected Hashtable dataStoreItemList = new Hashtable();

	private boolean directOutboxSyncActivated;

	protected String login;
	protected String password;
	/**
	 * Must stay a decimal integer for getNextSessionID to work.
	 */
	protected String sessionID = "0";

	protected String syncMLURL;
	
	protected int currentAction;


	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Hashtable getDataStoreItemList() {
		return dataStoreItemList;
	}

	public void setDataStoreItemList(Hashtable dataStoreItemList) {
		this.dataStoreItemList = dataStoreItemList;
	}

	

	public Date getSyncStart() {
		if (syncStart != -1) {
			return new Date(syncStart);
		}
		return null;
	}

	public void setSyncStart(Date s) {
		// s must not be null.
		this.syncStart = s.getTime();
	}
	

	public Date getSyncEnd() {
		if (syncEnd != -1) {
			return new Date(syncEnd);
		}
		return null;
	}

	/**
	 * Clears the start as well as the end, so a later setSyncEnd computes no duration until
	 * setSyncStart is called again.
	 */
	public void resetSyncEnd() {
		this.syncEnd = -1;
		this.syncStart = -1;
		this.lastSyncDuration = 0;
	}
	
	public void setSyncEnd(Date e) {
		this.syncEnd = e.getTime();
		// Without a start time, the previous duration is kept unchanged.
		if(syncStart != -1)
		{	
			this.lastSyncDuration = syncEnd - syncStart;
		}
	}

	public void setSyncMLURL(String m) {
		this.syncMLURL = m;

	}

	public void setLogin(String l) {
		this.login = l;

	}
	public String getSyncMLURL() {
		return this.syncMLURL;
	}

	public String getLogin() {
		return this.login;
	}
	
	public String getPassword() {
		return this.password;
	}

	public void setPassword(String p) {
		this.password = p;

	}

	/**
	 * Formats milliseconds as HH:MM:SS, each part zero-padded to two digits. For example, 3725000
	 * ms is 3725 s, which is 1 h, 2 min and 5 s, giving "01:02:05". Hours of 100 or more print all
	 * their digits, and the sub-second remainder is dropped.
	 */
	public String calcHMS(long diff)
	{
		// Convert to sec
		long nSeconds = (int) diff / 1000;
		
		// Get Hours
		long lHours = (int)nSeconds / 3600;
		
		// Get Minutes
		// Get Minutes rest
		long lMinutes = (int)(nSeconds - (3600*lHours));
		// Get minutes
		lMinutes = (int)lMinutes/60;
		
		// Get Seconds
		// Get Minutes/Hours rest
		long lSeconds = (int)(nSeconds - (3600*lHours) - (60*lMinutes));
		
		// Result
		String hms = "";
		if (lHours == 0)
			hms = hms + "00:";
		else if (lHours > 0 && lHours < 10)
			hms = hms + "0" + Integer.toString((int)lHours) + ":";
		else
			hms = hms + Integer.toString((int)lHours) + ":";
		
		if (lMinutes == 0)
			hms = hms + "00:";
		else if (lMinutes > 0 && lMinutes < 10)
			hms = hms + "0" + Integer.toString((int)lMinutes) + ":";
		else
			hms = hms + Integer.toString((int)lMinutes) + ":";
			
		if (lSeconds == 0)
			hms = hms + "00";
		else if (lSeconds > 0 && lSeconds < 10)
			hms = hms + "0" + Integer.toString((int)lSeconds);
		else
			hms = hms + Integer.toString((int)lSeconds);
		
		return hms;
	}

	/**
	 * Applies st to every active item except appointments (type 2) already on sync type 203.
	 * Inactive items keep their type.
	 */
	public void setSyncType(int st)
	{
		for (Enumeration elements = dataStoreItemList.elements(); elements.hasMoreElements();)
		{
			DataStoreItem dsi = (DataStoreItem) elements.nextElement();
			// appointments with sync type 203 keep their sync type
			if (dsi.isActive() && !(dsi.getDataType() == SCLEngine.fAppointments && dsi.getDataType() == SCLEngine.fAppointments && dsi.getM_SyncType() == SCLEngine.fRefreshClient))
				dsi.setM_SyncType(st);
		}	
	}

	public void setDeviceside(String a) {
		
	}

	public void setTunnelAuthPassword(String a) {
		
	}

	public void setTunnelAuthUsername(String a) {
		
	}

	public void setWapEnableWTLS(String a) {
		
	}

	public void setWapGatewayAPN(String a) {
		
	}

	public void setWapGatewayIP(String a) {
		
	}

	public void setWapGatewayPort(String a) {
		
	}

	public String getDeviceside() {
		return null;
	}

	public String getTunnelAuthPassword() {
		return null;
	}

	public String getTunnelAuthUsername() {
		return null;
	}

	public String getWapEnableWTLS() {
		return null;
	}

	public String getWapGatewayAPN() {
		return null;
	}

	public String getWapGatewayIP() {
		return null;
	}

	public String getWapGatewayPort() {
		return null;
	}

	public long getLastSyncDuration() {
		return lastSyncDuration;
	}

	public void setLastSyncDuration(long Duration) {
		lastSyncDuration = Duration;
		
	}
	
	public void setSessionID(String id)
	{
		sessionID = id;
	}
	
	public String getSessionID()
	{
		return sessionID;
	}
	
	public String getNextSessionID()
	{
		// "0" yields "1". A non-numeric value, such as the empty one left by resetSid, makes
		// parseInt throw NumberFormatException.
		Integer n = Integer.parseInt(sessionID);
		n++;
		return n.toString();
	}

	public boolean getIPPushEnabled() {
		return false;
	}

	public String getIPPushFrequency() {
		return null;
	}

	public String getIPPushSanHoldTime() {
		return null;
	}

	public String getIPPushToken() {
		return null;
	}

	public void setIPPushEnabled(boolean ipPushEnabled) {
		
	}

	//Dummy
	public void setIPPushFrequency(String ipPushFrequency) {
		
	}

	//Dummy
	public void setIPPushSanHoldTime(String ipPushSanHoldTime) {
		
	}

	//Dummy
	public void setIPPushToken(String ipPushToken) {
		
	}

	public boolean getClientIsInSync() {
		return false;
	}

	public void setClientIsInSync(boolean clientIsInSync) {
		
	}

	public int getUpdateChecks() {
		return 0;
	}

	public void setUpdateChecks(int updateChecks) {
		
	}

	public String getIPPushLastReturnCode() {
		return null;
	}

	public void setIPPushLastReturnCode(String ipPushLastReturnCode) {
		
	}

	public String getVersion() {
		return null;
	}

	public void setVersion(String buildtime) {
		
	}

	public boolean getDirectOutboxSyncEnabled() {
		return this.directOutboxSyncActivated;
	}

	public void setDirectOutboxSyncEnabled(boolean enabled) {
		this.directOutboxSyncActivated = enabled;
		
	}

	public boolean isScheduledSyncEnabled() {
		return false;
	}

	public void setScheduledSyncEnabled(boolean scheduledSyncEnabled) {
		
	}

	public String getScheduledSyncType() {
		return null;
	}

	public boolean isSyncOnRoamingEnabled() {
		return false;
	}

	public void setScheduledSyncType(String scheduledSyncType) {
		
	}

	public void setSyncOnRoamingEnabled(boolean syncOnRoamingEnabled) {
		
	}

	public String getAppointmentServerDBName() {
		return null;
	}

	public String getContactServerDBName() {
		return null;
	}

	public String getEMailServerDBName() {
		return null;
	}

	public String getTaskServerDBName() {
		return null;
	}

	public void setAppointmentServerDBName(String appointmentServerDBName) {
		
	}

	public void setContactServerDBName(String contactServerDBName) {
		
	}

	public void setEMailServerDBName(String mailServerDBName) {
		
	}

	public void setTaskServerDBName(String taskServerDBName) {
		
	}

	public boolean isRemoteCustomized() {
		return false;
	}

	public void setRemoteCustomized(boolean customized) {
		
	}

	public Object getRemoteConfig() {
		return null;
	}

	public void setRemoteConfig(Object rc) {
		
	}

	public Object getConfigValue(String key) {
		return null;
	}

	public void setConfigValue(String key, Object value) {
		
	}

	public void setCurrentAction(int a) {
	}

	public int getCurrentAction() {
		return 0;
	}

	public Hashtable getConfig() {
		return null;
	}

	public int getCurrentDataType() {
		return 0;
	}

	public void resetCurrentDataType() {
		
	}

	public void setCurrentDataType(int i) {
		
	}

	public void removeConfigValue(String form) {
	 	
	}

	public String getAudioServerDBName() {
		return null;
	}

	public String getImageServerDBName() {
		return null;
	}

	public String getVideoServerDBName() {
		return null;
	}

	public void setAudioServerDBName(String audioServerDBName) {
	}

	public void setImageServerDBName(String imageServerDBName) {
	}

	public void setVideoServerDBName(String videoServerDBName) {
	}

	public void setBackgroundSync(int backgroundSync) {
		
	}

	public void setMessageBackup(int messageBackup) {
		
	}

	public int getBackgroundSync() {
		return 0;
	}

	public int getMessageBackup() {
		return 0;
	}

	public boolean isSavePassword() {
		return false;
	}

	public void setSavePassword(boolean savePassword) {
		
	}

	public int getSyncType() {
		return 0;
	}

	public void setNDRFlag(int flag) {
		
	}

	public int getNDRFlag() {
		return 0;
	}

	public void setAccountsPriorities(String values) {
	}

	public Hashtable<String,Integer> getAccountsPriorities() {
		return null;
	}

	public void setPhoneAccount(String account) {
	}

	public String getPhoneAccount() {
		return null;
	}

	public void setMaxObjSize(String maxObjSize) {
			
	}

	/**
	 * Always -1, whatever was passed to setMaxObjSize.
	 */
	public int getMaxObjSize() {
		return -1;
	}

	/**
	 * True if at least one item is active, enabled in AppConfig and of type 1, 2 or 4. The
	 * loop stops at the first such item, so later items cannot reset the result. An empty table
	 * gives false.
	 */
	public boolean isPIMEnabled() {
		boolean enabled = false;
		for (Enumeration dsi = getDataStoreItemList().elements(); dsi.hasMoreElements() && !enabled;)
		{
			DataStoreItem item = (DataStoreItem) dsi.nextElement();
			// contacts, appointments and tasks count as PIM data
			if (AppConfig.isDatabaseEnabled(item.getDataType()) && item.isActive())
				if (item.getDataType() == SCLEngine.fContacts ||
						item.getDataType() == SCLEngine.fAppointments ||
						item.getDataType() == SCLEngine.fTasks)
					enabled = true;
				else
					enabled = false;
		}
		return enabled;
	}

	public void setSSOSessionID(Context context, String sessionId) {
		// Dummy
		return;
	}

	public String getSSOSessionID(Context context) {
		return null;
	}

	public void resetSid(Context context) {
		// Empties the ID rather than restoring the initial "0".
		sessionID = "";
	}

	@Override
	public void setRefresh(boolean b) {
		
	}

	@Override
	public boolean isRefresh() {
		return false;
	}
}
