/*
 * Implements SyncProfile on top of one Hashtable keyed by setting names. Most values are written
 * as strings and parsed back by the getters, which return fixed defaults when a key is absent. The
 * typed accessors and the generic getConfigValue, setConfigValue, removeConfigValue and getConfig
 * share that same map, so a raw key and its typed accessor see one value. Sync timing depends on
 * call order: calling setSyncStart before setSyncEnd lets the end call record a duration. The SSO
 * session id is kept outside the map, through a class resolved by name and built from a Context
 * under the name "O3SISPrefs".
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import o.\u062f;

public class DefaultSyncProfile
  implements SyncProfile
{
  /**
   * All settings live here under string keys. Numbers and flags are mostly stored in string form
   * and parsed on every read, so a value of another type put through setConfigValue makes the
   * typed getter throw ClassCastException.
   */
  private Hashtable values;
  
  /**
   * Seeds an empty dataStoreItemList so getDataStoreItemList and isPIMEnabled work on a new
   * profile before any data stores are set.
   */
  public DefaultSyncProfile()
  {
    this.values = new Hashtable();
    this.values.put("dataStoreItemList", new Hashtable());
  }
  
  public String getProfileName()
  {
    return (String)this.values.get("profileName");
  }
  
  public void setProfileName(String paramString)
  {
    this.values.put("profileName", paramString);
  }
  
  public Hashtable getDataStoreItemList()
  {
    return (Hashtable)this.values.get("dataStoreItemList");
  }
  
  public void setDataStoreItemList(Hashtable paramHashtable)
  {
    this.values.put("dataStoreItemList", paramHashtable);
  }
  
  /**
   * The start time is kept as epoch milliseconds in string form, with -1 treated as no date:
   * "1000" gives Date(1000), while "-1" or an absent key give null. A non-numeric string throws
   * NumberFormatException.
   */
  public Date getSyncStart()
  {
    String str = (String)this.values.get("syncStart");
    if (str == null) {
      return null;
    }
    Long localLong = new Long(Long.parseLong(str));
    if (localLong.longValue() != -1L) {
      return new Date(localLong.longValue());
    }
    return null;
  }
  
  /**
   * paramDate must be non-null, since getTime is called on it directly.
   */
  public void setSyncStart(Date paramDate)
  {
    this.values.put("syncStart", new Long(paramDate.getTime()).toString());
  }
  
  /**
   * Decoded the same way as getSyncStart, with -1 and a missing key both mapping to null.
   */
  public Date getSyncEnd()
  {
    String str = (String)this.values.get("syncEnd");
    if (str == null) {
      return null;
    }
    Long localLong = new Long(Long.parseLong(str));
    if (localLong.longValue() != -1L) {
      return new Date(localLong.longValue());
    }
    return null;
  }
  
  /**
   * Clears start, end and duration together, so the next setSyncEnd records no duration until a
   * new start is set.
   */
  public void resetSyncEnd()
  {
    this.values.remove("syncStart");
    this.values.remove("syncEnd");
    this.values.remove("lastSyncDuration");
  }
  
  /**
   * Null is ignored and leaves the stored end unchanged. Otherwise the end is stored and, if a
   * start exists that is not -1, the difference is saved as lastSyncDuration: start 1000 and end
   * 4500 store "3500". Without a start, the old duration stays as it was.
   */
  public void setSyncEnd(Date paramDate)
  {
    if (paramDate == null) {
      return;
    }
    Long localLong = new Long(paramDate.getTime());
    this.values.put("syncEnd", localLong.toString());
    if (localLong.longValue() != -1L)
    {
      Date localDate = getSyncStart();
      if ((localDate == null) || (localDate.getTime() == -1L)) {
        return;
      }
      this.values.put("lastSyncDuration", new Long(localLong.longValue() - localDate.getTime()).toString());
    }
  }
  
  public void setSyncMLURL(String paramString)
  {
    this.values.put("BaseURL", paramString);
  }
  
  public void setLogin(String paramString)
  {
    this.values.put("Login", paramString);
  }
  
  public String getSyncMLURL()
  {
    return (String)this.values.get("BaseURL");
  }
  
  public String getLogin()
  {
    return (String)this.values.get("Login");
  }
  
  /**
   * When no password is stored (null or empty) and saving passwords is off, the value held by
   * SharedInstance is returned instead, and that shared instance is created on first use. With
   * saving on, a missing password comes back as null or empty.
   */
  public String getPassword()
  {
    String str = (String)this.values.get("Password");
    if (((str == null) || (str.equals(""))) && (isSavePassword() != true))
    {
      if (SharedInstance.instance == null) {
        SharedInstance.instance = new SharedInstance();
      }
      str = SharedInstance.instance.value;
    }
    return str;
  }
  
  public void setPassword(String paramString)
  {
    this.values.put("Password", paramString);
  }
  
  public void setSyncType(int paramInt)
  {
    this.values.put("syncType", String.valueOf(paramInt));
  }
  
  /**
   * An absent type reads as 0; otherwise the stored string is parsed as an int.
   */
  public int getSyncType()
  {
    String str = (String)this.values.get("syncType");
    if (str == null) {
      return 0;
    }
    return Integer.valueOf(str).intValue();
  }
  
  /**
   * An absent key and the -1 marker both read as 0 milliseconds.
   */
  public long getLastSyncDuration()
  {
    String str = (String)this.values.get("lastSyncDuration");
    if (str == null) {
      return 0L;
    }
    Long localLong = new Long(Long.parseLong(str));
    if (localLong.longValue() != -1L) {
      return localLong.longValue();
    }
    return 0L;
  }
  
  public void setLastSyncDuration(long paramLong)
  {
    this.values.put("lastSyncDuration", new Long(paramLong).toString());
  }
  
  public void setSessionID(String paramString)
  {
    this.values.put("sessionID", paramString);
  }
  
  /**
   * Defaults to "0" when no session id has been set, so this never returns null.
   */
  public String getSessionID()
  {
    String str = (String)this.values.get("sessionID");
    if (str == null) {
      return "0";
    }
    return str;
  }
  
  /**
   * Adds one to the current id parsed as an int: "7" gives "8", and with no id set "0" gives "1".
   * "2147483647" wraps to "-2147483648", and a non-numeric id throws NumberFormatException.
   */
  public String getNextSessionID()
  {
    if (getSessionID() == null) {
      return "0";
    }
    return Integer.toString(Integer.parseInt(getSessionID()) + 1);
  }
  
  public void setCurrentAction(int paramInt)
  {
    this.values.put("currentAction", String.valueOf(paramInt));
  }
  
  /**
   * An absent action reads as 1, not 0.
   */
  public int getCurrentAction()
  {
    Object localObject = this.values.get("currentAction");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return 1;
  }
  
  /**
   * Returns the stored frequency string unparsed, or "200" when it is unset.
   */
  public String getIPPushFrequency()
  {
    String str = (String)this.values.get("ipPushFrequency");
    if (str == null) {
      return "200";
    }
    return str;
  }
  
  public String getIPPushSanHoldTime()
  {
    String str = (String)this.values.get("ipPushSanHoldTime");
    if (str == null) {
      return "0";
    }
    return str;
  }
  
  public String getIPPushToken()
  {
    return (String)this.values.get("ipPushToken");
  }
  
  public void setIPPushFrequency(String paramString)
  {
    this.values.put("ipPushFrequency", paramString);
  }
  
  public void setIPPushSanHoldTime(String paramString)
  {
    this.values.put("ipPushSanHoldTime", paramString);
  }
  
  public void setIPPushToken(String paramString)
  {
    this.values.put("ipPushToken", paramString);
  }
  
  /**
   * An absent key reads as 0 checks.
   */
  public int getUpdateChecks()
  {
    Object localObject = this.values.get("updateChecks");
    if (localObject == null) {
      return 0;
    }
    return Integer.parseInt((String)localObject);
  }
  
  public void setUpdateChecks(int paramInt)
  {
    this.values.put("updateChecks", String.valueOf(paramInt));
  }
  
  public String getIPPushLastReturnCode()
  {
    return (String)this.values.get("lastIPPushReturnCode");
  }
  
  public void setIPPushLastReturnCode(String paramString)
  {
    this.values.put("lastIPPushReturnCode", paramString);
  }
  
  public String getVersion()
  {
    return null;
  }
  
  public void setVersion(String paramString) {}
  
  /**
   * Unlike most keys, this flag is held as a Boolean object, so a string stored under the same key
   * makes the cast fail.
   */
  public boolean getDirectOutboxSyncEnabled()
  {
    Boolean localBoolean = (Boolean)this.values.get("directOutboxSyncActivated");
    if (localBoolean == null) {
      return false;
    }
    return localBoolean.booleanValue();
  }
  
  public void setDirectOutboxSyncEnabled(boolean paramBoolean)
  {
    this.values.put("directOutboxSyncActivated", new Boolean(paramBoolean));
  }
  
  /**
   * Defaults to "Hourly" when no schedule has been stored.
   */
  public String getScheduledSyncType()
  {
    String str = (String)this.values.get("ScheduledSync.Value");
    if (str == null) {
      return String.valueOf("Hourly");
    }
    return str;
  }
  
  public void setScheduledSyncType(String paramString)
  {
    this.values.put("ScheduledSync.Value", paramString);
  }
  
  /**
   * Roaming sync is on when the key is absent; once the key is set, only a case-insensitive "true"
   * enables it.
   */
  public boolean isSyncOnRoamingEnabled()
  {
    String str = (String)this.values.get("SyncOnRoaming");
    if (str == null) {
      return true;
    }
    if (str.equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }
  
  public void setSyncOnRoamingEnabled(boolean paramBoolean)
  {
    this.values.put("SyncOnRoaming", String.valueOf(paramBoolean));
  }
  
  /**
   * Each server database name getter falls back to its own fixed name when unset.
   */
  public String getAppointmentServerDBName()
  {
    String str = (String)this.values.get("appointmentServerDBName");
    if (str == null) {
      return "appointments";
    }
    return str;
  }
  
  public String getContactServerDBName()
  {
    String str = (String)this.values.get("contactServerDBName");
    if (str == null) {
      return "contacts";
    }
    return str;
  }
  
  public String getEMailServerDBName()
  {
    String str = (String)this.values.get("emailServerDBName");
    if (str == null) {
      return "mail";
    }
    return str;
  }
  
  public String getTaskServerDBName()
  {
    String str = (String)this.values.get("taskServerDBName");
    if (str == null) {
      return "tasks";
    }
    return str;
  }
  
  public void setAppointmentServerDBName(String paramString)
  {
    this.values.put("appointmentServerDBName", paramString);
  }
  
  public void setContactServerDBName(String paramString)
  {
    this.values.put("contactServerDBName", paramString);
  }
  
  public void setEMailServerDBName(String paramString)
  {
    this.values.put("emailServerDBName", paramString);
  }
  
  public void setTaskServerDBName(String paramString)
  {
    this.values.put("taskServerDBName", paramString);
  }
  
  /**
   * Recreates the map if it is null, but the recreated map lacks the dataStoreItemList entry that
   * setConfigValue and the constructor add.
   */
  public Object getConfigValue(String paramString)
  {
    if (this.values == null) {
      this.values = new Hashtable();
    }
    return this.values.get(paramString);
  }
  
  /**
   * Null values are dropped and the existing entry is left untouched, since Hashtable rejects null
   * values; to delete a key, use removeConfigValue.
   */
  public void setConfigValue(String paramString, Object paramObject)
  {
    if (this.values == null)
    {
      this.values = new Hashtable();
      this.values.put("dataStoreItemList", new Hashtable());
    }
    if (paramObject == null) {
      return;
    }
    this.values.put(paramString, paramObject);
  }
  
  /**
   * Returns the live map, not a copy, so changes made by callers alter this profile directly.
   */
  public Hashtable getConfig()
  {
    return this.values;
  }
  
  /**
   * Returns -1 when no data type is current, which is also the state after resetCurrentDataType.
   */
  public int getCurrentDataType()
  {
    Object localObject = this.values.get("currentDataType");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return -1;
  }
  
  public void resetCurrentDataType()
  {
    removeConfigValue("currentDataType");
  }
  
  public void setCurrentDataType(int paramInt)
  {
    this.values.put("currentDataType", String.valueOf(paramInt));
  }
  
  public void removeConfigValue(String paramString)
  {
    this.values.remove(paramString);
  }
  
  public String getAudioServerDBName()
  {
    String str = (String)this.values.get("audioServerDBName");
    if (str == null) {
      return "audiobin";
    }
    return str;
  }
  
  public String getImageServerDBName()
  {
    String str = (String)this.values.get("imagesServerDBName");
    if (str == null) {
      return "imagebin";
    }
    return str;
  }
  
  public String getVideoServerDBName()
  {
    String str = (String)this.values.get("videoServerDBName");
    if (str == null) {
      return "videobin";
    }
    return str;
  }
  
  public void setAudioServerDBName(String paramString)
  {
    this.values.put("audioServerDBName", paramString);
  }
  
  public void setImageServerDBName(String paramString)
  {
    this.values.put("imagesServerDBName", paramString);
  }
  
  public void setVideoServerDBName(String paramString)
  {
    this.values.put("videoServerDBName", paramString);
  }
  
  public void setMessageBackup(int paramInt)
  {
    this.values.put("messageBackup", String.valueOf(paramInt));
  }
  
  public void setBackgroundSync(int paramInt)
  {
    this.values.put("autoSync", String.valueOf(paramInt));
  }
  
  public int getBackgroundSync()
  {
    Object localObject = this.values.get("autoSync");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return 0;
  }
  
  public void setNDRFlag(int paramInt)
  {
    this.values.put("NDRFlag", String.valueOf(paramInt));
  }
  
  public int getNDRFlag()
  {
    Object localObject = this.values.get("NDRFlag");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return 0;
  }
  
  public int getMessageBackup()
  {
    Object localObject = this.values.get("messageBackup");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return 0;
  }
  
  /**
   * Saving passwords is on by default when the key is unset. Otherwise Boolean.parseBoolean
   * applies, so only a case-insensitive "true" counts as true.
   */
  public boolean isSavePassword()
  {
    if (this.values.get("savePassword") == null) {
      return true;
    }
    Boolean localBoolean = Boolean.parseBoolean((String)this.values.get("savePassword"));
    if (localBoolean == null) {
      return true;
    }
    return localBoolean.booleanValue();
  }
  
  public void setSavePassword(boolean paramBoolean)
  {
    this.values.put("savePassword", String.valueOf(paramBoolean));
  }
  
  /**
   * Returns false when the selected profile has neither a login nor a password, each of them
   * null or an empty string.
   */
  public static boolean hasCredentials(ProgressActivity paramProgressActivity)
  {
    // When the selected profile is a DefaultSyncProfile, getPassword may supply the SharedInstance
    // value, so a profile with saving off can still count as having credentials.
    ProfileManager localProfileManager = ProfileManager.getInstance(paramProgressActivity);
    SyncProfile localSyncProfile = localProfileManager.getSelectedProfile();
    if (TextUtils.isEmpty(localSyncProfile.getLogin()) && TextUtils.isEmpty(localSyncProfile.getPassword())) {
      return false;
    }
    return true;
  }
  
  public void setAccountsPriorities(String paramString)
  {
    this.values.put("accountsList", paramString);
  }
  
  /**
   * Splits the stored ';'-separated list and maps each entry to its position: "a;b;c" gives a=0,
   * b=1, c=2. A repeated name keeps its last index, an empty string yields one empty key at 0, and
   * an absent key gives an empty map.
   */
  public Hashtable<String, Integer> getAccountsPriorities()
  {
    String str = (String)this.values.get("accountsList");
    Hashtable localHashtable = new Hashtable();
    if (str != null)
    {
      String[] arrayOfString = str.split(";");
      for (int i = 0; i < arrayOfString.length; i++) {
        localHashtable.put(arrayOfString[i], Integer.valueOf(i));
      }
    }
    return localHashtable;
  }
  
  public void setPhoneAccount(String paramString)
  {
    this.values.put("phoneAccount", paramString);
  }
  
  public String getPhoneAccount()
  {
    return (String)this.values.get("phoneAccount");
  }
  
  public void setMaxObjSize(String paramString)
  {
    this.values.put("maxObjSize", paramString);
  }
  
  /**
   * An absent key reads as -1. The setter takes any string, so a non-numeric value throws
   * NumberFormatException here.
   */
  public int getMaxObjSize()
  {
    Object localObject = this.values.get("maxObjSize");
    if (localObject != null) {
      return Integer.parseInt((String)localObject);
    }
    return -1;
  }
  
  /**
   * Scans the data store items until one is active, enabled in AppConfig for its type, and of type
   * 1, 2 or 4; finding one ends the loop with true. Items that pass the first test but have
   * another type leave the result false, and an empty list gives false.
   */
  public boolean isPIMEnabled()
  {
    boolean bool1 = false;
    boolean bool2 = false;
    Enumeration locEnum = getDataStoreItemList().elements();
    while ((locEnum.hasMoreElements()) && (bool2 != true))
    {
      DataStoreItem localDataStoreItem = (DataStoreItem)locEnum.nextElement();
      if ((AppConfig.isDatabaseEnabled(localDataStoreItem.getDataType())) && (localDataStoreItem.isActive())) {
        if ((localDataStoreItem.getDataType() == 1) || (localDataStoreItem.getDataType() == 2) || (localDataStoreItem.getDataType() == 4)) {
          bool2 = true;
        } else {
          bool2 = bool1;
        }
      }
    }
    return bool2;
  }
  
  /**
   * A null or whitespace-only id removes the "https_sid" entry instead of storing it. A non-blank
   * id is stored as given, untrimmed, and the edit is committed.
   */
  public void setSSOSessionID(Context paramContext, String paramString)
  {
    try
    {
      // The preferences store and its editor are obtained reflectively
      Object localObject;
      try
      {
        localObject = ClassResolver.resolve("o.\u062f").getDeclaredConstructor(Context.class, String.class).newInstance(paramContext, "O3SISPrefs");
      }
      catch (Throwable localThrowable)
      {
        // Reflection wraps failures thrown inside the invoked constructor or method, so rethrowing
        // the cause surfaces the original exception.
        throw localThrowable.getCause();
      }
      \u062f.Editor localEditor;
      try
      {
        localEditor = (\u062f.Editor)ClassResolver.resolve("o.\u062f").getMethod("\u02ca", null).invoke(localObject, null);
      }
      catch (Throwable localThrowable)
      {
        throw localThrowable.getCause();
      }
      if ((paramString != null) && (paramString.trim().length() > 0)) {
        localEditor.putString("https_sid", paramString);
      } else {
        localEditor.remove("https_sid");
      }
      localEditor.commit();
    }
    catch (Throwable localThrowable)
    {
      // sneakyThrow lets checked exceptions escape a method that declares none.
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Uses the same lookup as setSSOSessionID, but always removes the entry.
   */
  public void resetSid(Context paramContext)
  {
    try
    {
      Object localObject;
      try
      {
        localObject = ClassResolver.resolve("o.\u062f").getDeclaredConstructor(Context.class, String.class).newInstance(paramContext, "O3SISPrefs");
      }
      catch (Throwable localThrowable)
      {
        throw localThrowable.getCause();
      }
      \u062f.Editor localEditor;
      try
      {
        localEditor = (\u062f.Editor)ClassResolver.resolve("o.\u062f").getMethod("\u02ca", null).invoke(localObject, null);
      }
      catch (Throwable localThrowable)
      {
        throw localThrowable.getCause();
      }
      localEditor.remove("https_sid");
      localEditor.commit();
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Reads "https_sid" through the resolved class's getString, passing an empty string as the
   * second argument, and casts the result to String.
   */
  public String getSSOSessionID(Context paramContext)
  {
    try
    {
      Object localObject;
      try
      {
        localObject = ClassResolver.resolve("o.\u062f").getDeclaredConstructor(Context.class, String.class).newInstance(paramContext, "O3SISPrefs");
      }
      catch (Throwable localThrowable)
      {
        throw localThrowable.getCause();
      }
      try
      {
        return (String)ClassResolver.resolve("o.\u062f").getMethod("getString", String.class, String.class).invoke(localObject, "https_sid", "");
      }
      catch (Throwable localThrowable)
      {
        throw localThrowable.getCause();
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  public void setRefresh(boolean paramBoolean)
  {
    this.values.put("refresh", String.valueOf(paramBoolean));
  }
  
  /**
   * Off unless the stored string equals "true", ignoring case.
   */
  public boolean isRefresh()
  {
    String str = (String)this.values.get("refresh");
    if (str == null) {
      return false;
    }
    return str.equalsIgnoreCase("true");
  }
  
  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    throw (T)paramThrowable;
  }
}
