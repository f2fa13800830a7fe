package app.sync;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.mtn.savemycontacts.R;
import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads the bundled customization document into the shared config and records its versions in the
 * selected profile. Also holds static helpers for the terms check and the contact change check.
 */
public final class RemoteCustoUpdater
{
  private Context context;

  public RemoteCustoUpdater(Context context)
  {
    this.context = context;
    return;
  }

  /**
   * Parses the raw settings resource with SAX into a RemoteCustoHandler. Parse errors are only
   * printed, so once the handler exists, a failed or partial parse still publishes its response
   * and returns true. Returns false only when the parser could not be created.
   */
  public final boolean loadRemoteCustomization()
  {
    RemoteCustoHandler localRemoteCustoHandler = null;
    InputStream localInputStream = null;
    
    try
    {
      localInputStream = this.context.getResources().openRawResource(R.raw.settings);
      SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
      // RemoteCustoHandler builds its tag paths from local names, which need a namespace-aware parser.
      localSAXParserFactory.setNamespaceAware(true);
      SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
      XMLReader localXMLReader = localSAXParser.getXMLReader();
      localRemoteCustoHandler = new RemoteCustoHandler();
      localXMLReader.setContentHandler(localRemoteCustoHandler);
      InputSource localInputSource = new InputSource(localInputStream);
      localXMLReader.parse(localInputSource);
    }
    catch (FactoryConfigurationError localFactoryConfigurationError)
    {
      localFactoryConfigurationError.printStackTrace();
    }
    catch (ParserConfigurationException localParserConfigurationException)
    {
      localParserConfigurationException.printStackTrace();
    }
    catch (SAXException localSAXException)
    {
      localSAXException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      try
      {
        if (localInputStream != null)
          localInputStream.close();
      }
      catch (IOException localIOException)
      {
      }
    }

    if (localRemoteCustoHandler == null)
      return false;

    // Must run before the version reads below, which go through this published config.
    AppRemoteCustoHandler.setResources(localRemoteCustoHandler.getResponse());

    ProfileManager localProfileManager = ProfileManager.getInstance(this.context);
    
    SyncProfile localSyncProfile = localProfileManager.getSelectedProfile();
    
    String str1 = null;
    if (localSyncProfile != null)
      str1 = (String)localSyncProfile.getConfigValue("RemoteCustomizationDocumentVersion");
    
    String str2 = AppConfig.getVersion();
    
    String str3 = null;
    if (localSyncProfile != null)
      str3 = (String)localSyncProfile.getConfigValue("RemoteCustomizationGraphicsVersion");
    
    String str4 = AppConfig.getGraphicsVersion();
    
    // The profile is written only when a document version is present and differs from the stored
    // one. A null profile skips persisting entirely.
    if ((localSyncProfile != null) && (str2 != null) && ((str1 == null) || (!str1.equals(str2))))
    {
      localSyncProfile.setConfigValue("RemoteCustomizationDocumentVersion", str2);
      ProfileManager.getInstance(this.context).saveProfile(localSyncProfile);
    }
    
    // Saved separately, so a change in both versions saves the profile twice.
    if ((localSyncProfile != null) && (str4 != null) && ((str3 == null) || (!str3.equals(str4))))
    {
      localSyncProfile.setConfigValue("RemoteCustomizationGraphicsVersion", str4);
      ProfileManager.getInstance(this.context).saveProfile(localSyncProfile);
    }
    
    return true;
  }

  public RemoteCustoUpdater()
  {
  }

  /**
   * True when remote config turns TermsAndConditions off (treated as on when absent) or when the
   * "hassub" preference is set. Mode 0 is MODE_PRIVATE.
   */
  public static boolean isTermsSkipped(Service paramService)
  {
    SharedPreferences localSharedPreferences = paramService.getSharedPreferences("O3SISLauncherPrefs", 0);
    boolean bool = localSharedPreferences.getBoolean("hassub", false);
    return ((!AppConfig.getBoolean("TermsAndConditions", true)) || (bool));
  }

  /**
   * Compares hashes from hashStore with rows in O3SISContactHashes. An ID with no row (-1) counts
   * as ADD, a different hash counts as UPD, and a row whose ID is absent from hashStore counts as
   * DEL. Returns true if any entry was recorded. No hashes at all gives false without opening the
   * database.
   */
  public static boolean hasContactsChanged(Context context)
  {
    Hashtable localHashtable1 = AutoSyncScreen.HashStore.buildHashTable(context);

    if (localHashtable1 == null)
    {
      AppLogger.writeTrace("hasContactsChanged => No hashes found. no need to sync.");
      return false;
    }
    Enumeration localEnumeration = localHashtable1.keys();

    Hashtable localHashtable2 = new Hashtable();

    AppLogger.writeTrace("hasContactsChanged checking new hashes");

    HashDbAdapter localSecureTokenDecoder = new HashDbAdapter(context);
    try
    {
      localSecureTokenDecoder.open();

      while (localEnumeration.hasMoreElements())
      {
        Integer localInteger = (Integer)localEnumeration.nextElement();
        int i = ((Integer)localHashtable1.get(localInteger)).intValue();
        int j = localSecureTokenDecoder.getHash(localInteger.intValue(), "O3SISContactHashes");

        if (j == -1)
          localHashtable2.put(localInteger, "ADD");
        else if (j != i)
          localHashtable2.put(localInteger, "UPD");
      }
      Cursor localCursor = localSecureTokenDecoder.queryAll("O3SISContactHashes");
      try
      {
        while (localCursor.moveToNext())
        {
          int k = localCursor.getInt(localCursor.getColumnIndex("conID"));
          // k autoboxes to Integer, so it matches the Integer keys read from the enumeration.
          if (localHashtable1.get(k) == null)
            localHashtable2.put(k, "DEL");
        }
        AppLogger.writeTrace("hasContactsChanged: " + (localHashtable2.size() > 0));
      }
      finally
      {
        // The cursor is closed before the database, which the outer finally closes.
        localCursor.close();
      }
    }
    finally
    {
      // Close failures are swallowed so they cannot replace the result or an earlier exception.
      try
      {
        HashDbAdapter.HashDbHelper localHashDbHelper = localSecureTokenDecoder.helper;
        localSecureTokenDecoder.database.close();
        localHashDbHelper.close();
      }
      catch (Exception localException)
      {
      }
    }
    return localHashtable2.size() > 0;
  }
}
