/*
 * Declares the settings of one sync profile: credentials, server URL, session IDs, per-data-type
 * server database names, scheduling, push settings, sync timing and a generic config map. Nearly
 * all of it is getter and setter pairs, plus a few resets. SCLEngine reads the contact,
 * appointment, task and e-mail server DB names from the selected profile to bind a data store to
 * its server database. Some pairs take a different type than they return: setAccountsPriorities
 * takes a String while getAccountsPriorities returns a String-to-Integer table, and setMaxObjSize
 * takes a String while getMaxObjSize returns an int.
 */
package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import java.util.Date;
import java.util.Hashtable;

public interface SyncProfile
{
	/**
	 * Distinct codes 0 to 4 for the profile's sync type.
	 */
	public static final int SYNC_TYPE_UNDEFINED = 0;
	public static final int SYNC_TYPE_AUTOMATIC = 1;
	public static final int SYNC_TYPE_REMINDME = 2;
	public static final int SYNC_TYPE_MANUAL = 3;
	public static final int SYNC_TYPE_SAS = 4;
	public static final String DEFAULT_PROFILE_NAME = "Default";
	/**
	 * Scheduled-sync periods as ints 0 to 3, although getScheduledSyncType and
	 * setScheduledSyncType work with Strings.
	 */
	public static final int SCHEDULED_SYNC_TYPE_HOURLY = 0;
	public static final int SCHEDULED_SYNC_TYPE_DAILY = 1;
	public static final int SCHEDULED_SYNC_TYPE_WEEKLY = 2;
	public static final int SCHEDULED_SYNC_TYPE_MONTHLY = 3;
	
	public String getProfileName();
	public void setProfileName(String name);
	public boolean isSavePassword();
	public void setSavePassword(boolean savePassword);
	public int getSyncType();
	public void setSyncType(int syncType);
	public int getBackgroundSync();
	public void setBackgroundSync(int backgroundSync);
	public boolean isSyncOnRoamingEnabled();
	public void setSyncOnRoamingEnabled(boolean syncOnRoamingEnabled);
	public String getVersion();
	public void setVersion(String version);
	public int getNDRFlag();
	public void setNDRFlag(int flag);
	public int getUpdateChecks();
	public void setUpdateChecks(int num);
	public String getLogin();
	public void setLogin(String login);
	/**
	 * Config values are untyped Objects, so callers must cast what they read.
	 */
	public Object getConfigValue(String configItem);
	public void setConfigValue(String configItem, Object value);
	public String getPassword();
	public void setPassword(String password);
	public String getSyncMLURL();
	public void setSyncMLURL(String syncMLURL);
	public String getSessionID();
	public void setSessionID(String sessionID);
	public Hashtable<String, Integer> getAccountsPriorities();
	public void setAccountsPriorities(String accountsPriorities);
	public String getContactServerDBName();
	public void setContactServerDBName(String contactServerDBName);
	public String getAppointmentServerDBName();
	public void setAppointmentServerDBName(String appointmentServerDBName);
	public String getTaskServerDBName();
	public void setTaskServerDBName(String taskServerDBName);
	public String getEMailServerDBName();
	public void setEMailServerDBName(String emailServerDBName);
	public String getPhoneAccount();
	public void setPhoneAccount(String phoneAccount);
	public boolean isPIMEnabled();
	public int getMaxObjSize();
	public void setMaxObjSize(String maxObjSize);
	public int getMessageBackup();
	public void setMessageBackup(int messageBackup);
	public int getCurrentAction();
	public void setCurrentAction(int currentAction);
	public int getCurrentDataType();
	public void setCurrentDataType(int currentDataType);
	public void resetCurrentDataType();
	public boolean isRefresh();
	public void setRefresh(boolean refresh);
	public Date getSyncStart();
	public void setSyncStart(Date syncStart);
	public Date getSyncEnd();
	public void setSyncEnd(Date syncEnd);
	public long getLastSyncDuration();
	public void setLastSyncDuration(long lastSyncDuration);
	public String getIPPushToken();
	public void setIPPushToken(String ipPushToken);
	public String getIPPushFrequency();
	public void setIPPushFrequency(String frequency);
	public String getIPPushLastReturnCode();
	public void setIPPushLastReturnCode(String returnCode);
	public String getIPPushSanHoldTime();
	public void setIPPushSanHoldTime(String holdTime);
	public String getScheduledSyncType();
	public void setScheduledSyncType(String scheduledSyncType);
	/**
	 * The data-store list is a raw Hashtable, so its key and value types are not checked at
	 * compile time.
	 */
	public Hashtable getDataStoreItemList();
	public void setDataStoreItemList(Hashtable dataStoreList);
	public void resetSyncEnd();
    	public boolean getDirectOutboxSyncEnabled();
    	public void setDirectOutboxSyncEnabled(boolean enabled);
    	public String getAudioServerDBName() ;
    	public void setAudioServerDBName(String audioServerDBName);
    
    	public String getImageServerDBName();
    	public void setImageServerDBName(String imageServerDBName);
    	public String getVideoServerDBName();
    	public void setVideoServerDBName(String videoServerDBName);
		/**
		 * SSO session access needs a Context, as does resetSid, unlike getSessionID and
		 * getNextSessionID.
		 */
		public String getSSOSessionID(Context context);
		public void setSSOSessionID(Context context, String ssoSessionId);
		public String getNextSessionID();
		public void resetSid(Context context);
		public Hashtable getConfig();
		public void removeConfigValue(String configItem);
}
