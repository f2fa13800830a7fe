package app.sync;

import android.content.Context;
import android.content.res.Resources;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.remotecusto.RCTokens;
import com.cylevan.core.remotecusto.RemoteConfig;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the parsed customization tables. The static accessors read the instance published through
 * AppRemoteCustoHandler and fall back to defaults or the profile when none is published.
 */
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

  public static String getGraphicsVersion()
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();

    if (localRemoteConfigStore != null)
      return localRemoteConfigStore.graphicsVersion;

    return null;
  }

  public static String getVersion()
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();

    if (localRemoteConfigStore != null)
      return localRemoteConfigStore.version;

    return null;
  }

  /**
   * Returns the remote string table value for the key, else the default. Literal backslash-n
   * sequences become real newlines either way.
   */
  public static String getString2(String paramString1, String paramString2)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable2 = localRemoteConfigStore.stringTable;
      if (localHashtable2 == null)
        localHashtable2 = new Hashtable();
      if (localHashtable2 != null)
      {
        Hashtable localHashtable3 = localRemoteConfigStore.stringTable;
        if (localHashtable3 == null)
          localHashtable3 = new Hashtable();
        String str2 = (String)localHashtable3.get(paramString1);
        if (str2 != null)
          paramString2 = str2;
      }
    }
    String str1 = paramString2.replace("\\n", "\n");
    return str1;
  }

  public static String getString(String paramString1, String paramString2)
  {
    return getString2(paramString1, paramString2);
  }

  public static String getString(int paramInt)
  {
    return getResourceString(paramInt);
  }

  public static String getResourceString(int paramInt)
  {
    EncodingChecker localEncodingChecker = EncodingChecker.getInstance();
    Resources localResources = localEncodingChecker.getResources();
    return localResources.getString(paramInt);
  }

  /**
   * For paramString1 "X" the key looked up is "X.ServerDB". Without a published config the default
   * is returned.
   */
  public static String getDatabaseServer(String paramString1, String paramString2)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable = localRemoteConfigStore.getDatabasesTable();
      String str = paramString1 + ".ServerDB";
      String str2 = (String)localHashtable.get(str);
      if (str2 != null)
        paramString2 = str2;
    }
    return paramString2;
  }

  /**
   * Maps the numeric ID to a name through RCTokens.DATABASE_IDS and reads "<name>.Enable". Only
   * the exact string "YES" enables. An absent key or no config gives false.
   */
  public static boolean isDatabaseEnabled(int paramInt)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();

    boolean bool = false;
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable1 = RCTokens.DATABASE_IDS;
      Integer localInteger = new Integer(paramInt);
      String str1 = (String)localHashtable1.get(localInteger);
      Hashtable localHashtable2 = localRemoteConfigStore.getDatabasesTable();
      String str2 = str1 + ".Enable";
      String str3 = (String)localHashtable2.get(str2);
      if (str3 == null)
        str3 = "";
      bool = str3.equals("YES");
    }
    return bool;
  }

  /**
   * Same as isDatabaseEnabled, but reads "<name>.DefaultEnable".
   */
  public static boolean isDatabaseDefaultEnabled(int paramInt)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();

    boolean bool = false;
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable1 = RCTokens.DATABASE_IDS;
      Integer localInteger = new Integer(paramInt);
      String str1 = (String)localHashtable1.get(localInteger);
      Hashtable localHashtable2 = localRemoteConfigStore.getDatabasesTable();
      String str2 = str1 + ".DefaultEnable";
      String str3 = (String)localHashtable2.get(str2);
      if (str3 == null)
        str3 = "";
      bool = str3.equals("YES");
    }
    return bool;
  }

  /**
   * An absent key keeps the default. Any present value other than the exact, case-sensitive "YES"
   * gives false.
   */
  public static boolean getBoolean(String paramString, boolean paramBoolean)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    boolean bool = paramBoolean;
    if (localRemoteConfigStore != null)
    {
      Hashtable localHashtable = localRemoteConfigStore.miscellaneousTable;
      String str1 = paramString + ".Enable";
      String str2 = (String)localHashtable.get(str1);
      if (str2 == null)
        bool = paramBoolean;
      else
        bool = str2.equals("YES");
    }
    return bool;
  }

  /**
   * Lookup order is the profile's "<key>.DefaultEnable", then the miscellaneous table, then the
   * default. The profile must not be null because it is read on both paths.
   */
  public static boolean getProfileBoolean(String paramString, SyncProfile paramSyncProfile, boolean paramBoolean)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore == null)
    {
      String str4 = paramString + ".DefaultEnable";
      String str5 = (String)paramSyncProfile.getConfigValue(str4);
      if (str5 != null)
        paramBoolean = StringUtil.strToBoolean(str5);
      return paramBoolean;
    }
    String str1 = paramString + ".DefaultEnable";
    String str2 = (String)paramSyncProfile.getConfigValue(str1);
    boolean bool = false;
    if (str2 != null)
    {
      bool = StringUtil.strToBoolean(str2);
    }
    else
    {
      Hashtable localHashtable = localRemoteConfigStore.miscellaneousTable;
      String str3 = paramString + ".DefaultEnable";
      String str6 = (String)localHashtable.get(str3);

      Boolean localBoolean = null;
      if (str6 != null)
      {
        boolean bool2 = str6.equals("YES");
        localBoolean = new Boolean(bool2);
      }
      if (localBoolean == null)
        bool = paramBoolean;
      else
        bool = localBoolean.booleanValue();
    }
    return bool;
  }

  /**
   * Parses a comma separated SyncAutoRetry list and drops blank and non-numeric entries. For
   * example, "30, 60,x,,120" gives {30, 60, 120}. No value gives an empty array.
   */
  public static int[] getAutoRetryIntervals(SyncProfile paramSyncProfile)
  {
    String str1 = getProfileValue("SyncAutoRetry", paramSyncProfile, "");

    StringTokenizer localStringTokenizer = new StringTokenizer(str1, ",", false);

    Vector localVector = new Vector();
    while (localStringTokenizer.hasMoreTokens())
    {
      String str2 = localStringTokenizer.nextToken().trim();
      if (str2.length() > 0)
      {
        try
        {
          int k = Integer.valueOf(str2).intValue();
          localVector.addElement(new Integer(k));
        }
        catch (NumberFormatException localNumberFormatException)
        {
        }
      }
    }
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
   * The profile's "<key>.Value" wins over the miscellaneous table, then the default. A null
   * profile is allowed.
   */
  public static String getProfileValue(String paramString1, SyncProfile paramSyncProfile, String paramString2)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      String str3 = localRemoteConfigStore.getValueOrMisc(paramString1, paramSyncProfile, paramString2);
      return str3;
    }
    if (paramSyncProfile != null)
    {
      String str1 = paramString1 + ".Value";
      String str2 = (String)paramSyncProfile.getConfigValue(str1);
      if (str2 != null)
        paramString2 = str2;
    }
    return paramString2;
  }

  /**
   * A profile entry under the bare key, with no suffix, wins, then the credentials table, then the
   * default.
   */
  public static String getCredential(String paramString1, SyncProfile paramSyncProfile, String paramString2)
  {
    AppConfig localRemoteConfigStore = (AppConfig)AppRemoteCustoHandler.getResources();
    if (localRemoteConfigStore != null)
    {
      String str2 = null;
      if (paramSyncProfile != null)
      {
        str2 = (String)paramSyncProfile.getConfigValue(paramString1);
        if (str2 != null)
          return str2;
      }
      Hashtable localHashtable = localRemoteConfigStore.credentialsTable;
      String str1 = (String)localHashtable.get(paramString1);
      if (str1 == null)
        str1 = str2;
      if (str1 != null)
        paramString2 = str1;
      return paramString2;
    }
    if (paramSyncProfile != null)
    {
      String str3 = (String)paramSyncProfile.getConfigValue(paramString1);
      if (str3 != null)
        paramString2 = str3;
    }
    return paramString2;
  }

  @Override
  public final void setGraphicsTable(Hashtable paramHashtable)
  {
    this.graphicsTable = paramHashtable;
  }

  @Override
  public final Hashtable getGraphicsTable()
  {
    // Never returns null. The empty table is not stored.
    if (this.graphicsTable == null)
      return new Hashtable();
    return this.graphicsTable;
  }

  private String getValueOrMisc(String paramString1, SyncProfile paramSyncProfile, String paramString2)
  {
    if (paramSyncProfile != null)
    {
      String str1 = paramString1 + ".Value";
      String str2 = (String)paramSyncProfile.getConfigValue(str1);
      if (str2 != null)
        return str2;
    }
    Hashtable localHashtable = this.miscellaneousTable;
    String str3 = paramString1 + ".Value";
    String str4 = (String)localHashtable.get(str3);
    if (str4 == null)
      str4 = paramString2;
    return str4;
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
  public final void setHelpURL(String helpUrl2)
  {
    this.helpUrl = helpUrl2;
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
   * Only the name is filled; the value stays null.
   */
  public static NameValuePair getLabelForResource(int paramInt)
  {
    EncodingChecker localEncodingChecker = EncodingChecker.getInstance();
    Resources localResources = localEncodingChecker.getResources();
    String str = localResources.getString(paramInt);

    NameValuePair localNameValuePair = new NameValuePair();
    localNameValuePair.name = str;
    localNameValuePair.value = null;
    return localNameValuePair;
  }

  /**
   * A positive max size on the selected profile wins; otherwise the remote MaxObjSize string is
   * used. An empty or non-numeric value falls back to 100 * 1024 * 1024 = 104857600 bytes. Zero or
   * negative parsed values are returned as is. A selected profile must exist.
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

    maxSizeString = getString2("MaxObjSize", "");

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
