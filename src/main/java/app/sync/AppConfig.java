/*
 * Answers configuration lookups from the store currently published through AppRemoteCustoHandler,
 * falling back to caller-supplied defaults when no store is published. Static accessors fetch that
 * store again on every call. The store's tables and version strings are filled in through the
 * RemoteConfig setters. Keys are built from a base name plus a suffix such as ".Enable",
 * ".DefaultEnable", ".Value" or ".ServerDB". Where a SyncProfile is passed in, its own value
 * usually takes precedence over the published tables.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.remotecusto.RCTokens;
import com.cylevan.core.remotecusto.RemoteConfig;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class AppConfig
  implements RemoteConfig
{
  private Hashtable databasesTable;
  private Hashtable credentialsTable;
  private Hashtable miscellaneousTable;
  private Hashtable stringTable;
  private Hashtable eventsTable;
  private Hashtable graphicsTable;
  public String pendingKey;
  public String pendingValue;
  private String version;
  private String graphicsVersion;
  private String helpUrl;

  /**
   * Returns the graphics version of the published store, or null when no store is published or no
   * version was set.
   */
  public static String getGraphicsVersion()
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();

    if (localRemoteConfigStore != null)
      return localRemoteConfigStore.graphicsVersion;

    return null;
  }

  public static String getVersion()
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();

    if (localRemoteConfigStore != null)
      return localRemoteConfigStore.version;

    return null;
  }

  /**
   * A value found under the key in the string table replaces the default. Either result then has
   * each two-character sequence backslash-n turned into a real newline, so "A\\nB" comes back as
   * two lines. The default must therefore be non-null whenever the key is absent.
   */
  public static String getConfigString(String key, String defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      Hashtable table = localRemoteConfigStore.stringTable;
      if (table == null)
        table = new Hashtable();
      if (table != null)
      {
        Hashtable strings = localRemoteConfigStore.stringTable;
        if (strings == null)
          strings = new Hashtable();
        String value = (String)strings.get(key);
        if (value != null)
          defaultValue = value;
      }
    }
    return defaultValue.replace("\\n", "\n");
  }

  public static String getString(String key, String defaultValue)
  {
    return getConfigString(key, defaultValue);
  }

  public static String getString(int resId)
  {
    return getResourceString(resId);
  }

  /**
   * Reads the Android string resource through EncodingChecker's resources, not from any published
   * table.
   */
  public static String getResourceString(int resId)
  {
    return EncodingChecker.getInstance().getResources().getString(resId);
  }

  /**
   * For database "X" the key looked up is "X.ServerDB". Without a published config the default
   * is returned.
   */
  public static String getDatabaseServer(String database, String defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable = localRemoteConfigStore.getDatabasesTable();
      String key = database + ".ServerDB";
      String value = (String)localHashtable.get(key);
      if (value != null)
        defaultValue = value;
    }
    return defaultValue;
  }

  /**
   * Maps the numeric id to a database name through RCTokens.DATABASE_IDS and then reads
   * "<name>.Enable". Only the exact text "YES" counts as enabled, so "yes" or a missing key gives
   * false. Without a published store the result is false.
   */
  public static boolean isDatabaseEnabled(int databaseId)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();

    boolean bool = false;
    if (localRemoteConfigStore != null)
    {
      Hashtable databaseIds = RCTokens.DATABASE_IDS;
      Integer localInteger = new Integer(databaseId);
      String name = (String)databaseIds.get(localInteger);
      Hashtable databases = localRemoteConfigStore.getDatabasesTable();
      String key = name + ".Enable";
      String value = (String)databases.get(key);
      if (value == null)
        value = "";
      bool = value.equals("YES");
    }
    return bool;
  }

  /**
   * Same lookup as isDatabaseEnabled but on "<name>.DefaultEnable". Here an absent key means
   * false; no caller default is consulted.
   */
  public static boolean isDatabaseDefaultEnabled(int databaseId)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();

    boolean bool = false;
    if (localRemoteConfigStore != null)
    {
      Hashtable databaseIds = RCTokens.DATABASE_IDS;
      Integer localInteger = new Integer(databaseId);
      String name = (String)databaseIds.get(localInteger);
      Hashtable databases = localRemoteConfigStore.getDatabasesTable();
      String key = name + ".DefaultEnable";
      String value = (String)databases.get(key);
      if (value == null)
        value = "";
      bool = value.equals("YES");
    }
    return bool;
  }

  /**
   * Reads "<key>.Enable" from the miscellaneous table. An absent entry keeps the caller's default;
   * a present one is true only when it equals "YES".
   */
  public static boolean getBoolean(String key, boolean defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    boolean bool = defaultValue;
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable = localRemoteConfigStore.miscellaneousTable;
      String enableKey = key + ".Enable";
      String value = (String)localHashtable.get(enableKey);
      if (value == null)
        bool = defaultValue;
      else
        bool = value.equals("YES");
    }
    return bool;
  }

  /**
   * The profile's "<key>.DefaultEnable" wins and is parsed with StringUtil.strToBoolean. Otherwise
   * the published miscellaneous table is checked, where only "YES" is true. Otherwise the default
   * applies. Both branches read the profile, so profile must be non-null here.
   */
  public static boolean getProfileBoolean(String key, SyncProfile profile, boolean defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore == null)
    {
      String enableKey = key + ".DefaultEnable";
      String profileValue = (String)profile.getConfigValue(enableKey);
      if (profileValue != null)
        defaultValue = StringUtil.strToBoolean(profileValue);
      return defaultValue;
    }
    String enableKey = key + ".DefaultEnable";
    String profileValue = (String)profile.getConfigValue(enableKey);
    boolean bool = false;
    if (profileValue != null)
    {
      bool = StringUtil.strToBoolean(profileValue);
    }
    else
    {
      Hashtable localHashtable = localRemoteConfigStore.miscellaneousTable;
      String miscKey = key + ".DefaultEnable";
      String value = (String)localHashtable.get(miscKey);

      Boolean localBoolean = null;
      if (value != null)
      {
        boolean enabled = value.equals("YES");
        localBoolean = new Boolean(enabled);
      }
      if (localBoolean == null)
        bool = defaultValue;
      else
        bool = localBoolean.booleanValue();
    }
    return bool;
  }

  /**
   * Parses a comma-separated "SyncAutoRetry" value into ints, keeping their order. Blank tokens
   * are skipped and non-numeric tokens are dropped silently. For example, "30, 60,,x,120" gives
   * {30, 60, 120}, and an absent value gives an empty array.
   */
  public static int[] getAutoRetryIntervals(SyncProfile profile)
  {
    String retryList = getProfileValue("SyncAutoRetry", profile, "");

    StringTokenizer localStringTokenizer = new StringTokenizer(retryList, ",", false);

    Vector localVector = new Vector();
    while (localStringTokenizer.hasMoreTokens())
    {
      String token = localStringTokenizer.nextToken().trim();
      if (token.length() > 0)
      {
        try
        {
          int k = Integer.valueOf(token).intValue();
          localVector.addElement(new Integer(k));
        }
        catch (NumberFormatException localNumberFormatException)
        {
        }
      }
    }
    // The array is sized to the tokens that parsed, not to the total token count.
    int[] arrayOfInt = new int[localVector.size()];
    int i = 0;
    
    while (i < localVector.size())
    {
      int j = ((Integer)localVector.get(i)).intValue();
      arrayOfInt[i] = j;
      i += 1;
    }
    return arrayOfInt;
  }

  /**
   * With a published store, lookup order is the profile's "<key>.Value", then the miscellaneous
   * table, then the default. Without a store, only the profile is consulted. A null profile is
   * allowed in both cases.
   */
  public static String getProfileValue(String key, SyncProfile profile, String defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      return localRemoteConfigStore.getValueOrMisc(key, profile, defaultValue);
    }
    if (profile != null)
    {
      String valueKey = key + ".Value";
      String value = (String)profile.getConfigValue(valueKey);
      if (value != null)
        defaultValue = value;
    }
    return defaultValue;
  }

  /**
   * Credential keys are used as given, with no suffix. A profile value is returned first, then the
   * credentials table, then the default.
   */
  public static String getCredential(String key, SyncProfile profile, String defaultValue)
  {
    AppConfig localRemoteConfigStore = AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      String profileValue = null;
      if (profile != null)
      {
        profileValue = (String)profile.getConfigValue(key);
        if (profileValue != null)
          return profileValue;
      }
      Hashtable localHashtable = localRemoteConfigStore.credentialsTable;
      String value = (String)localHashtable.get(key);
      if (value == null)
        value = profileValue;
      if (value != null)
        defaultValue = value;
      return defaultValue;
    }
    if (profile != null)
    {
      String value = (String)profile.getConfigValue(key);
      if (value != null)
        defaultValue = value;
    }
    return defaultValue;
  }

  @Override
  public final void setGraphicsTable(Hashtable paramHashtable)
  {
    this.graphicsTable = paramHashtable;
  }

  /**
   * An unset table yields a fresh empty Hashtable, so callers never get null. Entries put into
   * that fresh table are not kept.
   */
  @Override
  public final Hashtable getGraphicsTable()
  {
    if (this.graphicsTable == null)
      return new Hashtable();
    return this.graphicsTable;
  }

  /**
   * The profile's "<key>.Value" takes precedence over the same key in this store's miscellaneous
   * table.
   */
  private String getValueOrMisc(String key, SyncProfile profile, String defaultValue)
  {
    if (profile != null)
    {
      String valueKey = key + ".Value";
      String value = (String)profile.getConfigValue(valueKey);
      if (value != null)
        return value;
    }
    Hashtable localHashtable = this.miscellaneousTable;
    String valueKey = key + ".Value";
    String value = (String)localHashtable.get(valueKey);
    if (value == null)
      value = defaultValue;
    return value;
  }

  @Override
  public final void setVersion(String paramString)
  {
    this.version = paramString;
  }

  @Override
  public final void setStringTable(Hashtable paramHashtable)
  {
    this.stringTable = paramHashtable;
  }

  @Override
  public final void setMiscellaneousTable(Hashtable paramHashtable)
  {
    this.miscellaneousTable = paramHashtable;
  }

  /**
   * Returned as stored, so this is null until setDatabasesTable has been called.
   */
  @Override
  public final Hashtable getDatabasesTable()
  {
    return this.databasesTable;
  }

  @Override
  public final void setDatabasesTable(Hashtable paramHashtable)
  {
    this.databasesTable = paramHashtable;
  }

  @Override
  public final void setHelpURL(String helpUrl)
  {
    this.helpUrl = helpUrl;
  }

  @Override
  public final void setCredentialsTable(Hashtable paramHashtable)
  {
    this.credentialsTable = paramHashtable;
  }

  @Override
  public final void setGraphicsVersion(String paramString)
  {
    this.graphicsVersion = paramString;
  }

  @Override
  public final void setEventsTable(Hashtable paramHashtable)
  {
    this.eventsTable = paramHashtable;
  }

  /**
   * Wraps the resource string as the name of a pair whose value is null.
   */
  public static NameValuePair getLabelForResource(int resId)
  {
    String name = EncodingChecker.getInstance().getResources().getString(resId);

    NameValuePair label = new NameValuePair();
    label.name = name;
    label.value = null;
    return label;
  }

  /**
   * A positive maximum object size on the selected profile wins. Otherwise "MaxObjSize" is parsed
   * from the string table. If parsing fails, as it does for the empty default, the result is 100 *
   * 1024 * 1024 = 104857600. A parsed zero or negative number is returned unchanged.
   */
  public static int getMaxObjectSize(Context context)
  {
    int maxObjSize;
    ProfileManager profileManager;
    String maxSizeString;
    
    maxObjSize = 0;
    profileManager = ProfileManager.getInstance(context);
    maxObjSize = profileManager.getSelectedProfile().getMaxObjSize();

    if (maxObjSize > 0)
      return maxObjSize;

    maxSizeString = getConfigString("MaxObjSize", "");

    try 
    {
	  maxObjSize = Integer.parseInt(maxSizeString);
	}
    catch (Exception e)
    {
	  //Default is 100 MB
	  maxObjSize = 100 * 1024 * 1024;
    }

    return maxObjSize;
  }
}
