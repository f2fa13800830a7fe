/*
 * Parses the bundled settings XML resource with SAX through RemoteCustoHandler. It publishes the
 * result via AppRemoteCustoHandler.setResources and stores the document and graphics versions on
 * the selected profile when they changed. Static helpers decide whether the terms screen is
 * skipped and whether contacts changed. That check compares freshly built contact hashes with
 * those stored in the hash database.
 */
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

public final class RemoteCustoUpdater
{
  private Context context;

  public RemoteCustoUpdater(Context context)
  {
    this.context = context;
    return;
  }

  /**
   * Parse errors are printed and swallowed. False is returned only when the failure came before
   * the handler was created. A failure during parsing still publishes whatever the handler
   * collected and returns true.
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

    // A null handler means setup failed, so nothing is published.
    if (localRemoteCustoHandler == null)
      return false;

    // Must happen before the AppConfig.getVersion and getGraphicsVersion calls below, which read
    // the published store.
    AppRemoteCustoHandler.setResources(localRemoteCustoHandler.getResponse());

    ProfileManager profileManager = ProfileManager.getInstance(this.context);
    
    SyncProfile profile = profileManager.getSelectedProfile();
    
    String storedDocumentVersion = null;
    if (profile != null)
      storedDocumentVersion = (String)profile.getConfigValue("RemoteCustomizationDocumentVersion");
    
    String documentVersion = AppConfig.getVersion();
    
    String storedGraphicsVersion = null;
    if (profile != null)
      storedGraphicsVersion = (String)profile.getConfigValue("RemoteCustomizationGraphicsVersion");
    
    String graphicsVersion = AppConfig.getGraphicsVersion();
    
    // Saves only when a published version exists and differs from the stored one. Both versions
    // changing means the profile is saved twice.
    if ((profile != null) && (documentVersion != null) && ((storedDocumentVersion == null) || (!storedDocumentVersion.equals(documentVersion))))
    {
      profile.setConfigValue("RemoteCustomizationDocumentVersion", documentVersion);
      ProfileManager.getInstance(this.context).saveProfile(profile);
    }
    
    if ((profile != null) && (graphicsVersion != null) && ((storedGraphicsVersion == null) || (!storedGraphicsVersion.equals(graphicsVersion))))
    {
      profile.setConfigValue("RemoteCustomizationGraphicsVersion", graphicsVersion);
      ProfileManager.getInstance(this.context).saveProfile(profile);
    }
    
    return true;
  }

  /**
   * Leaves context null, so loadRemoteCustomization cannot be used on an instance built this way.
   */
  public RemoteCustoUpdater()
  {
  }

  /**
   * True when remote config turns TermsAndConditions off (treated as on when absent) or when the
   * "hassub" preference is set.
   */
  public static boolean isTermsSkipped(Service service)
  {
    SharedPreferences prefs = service.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
    boolean hasSubscription = prefs.getBoolean("hassub", false);
    return ((!AppConfig.getBoolean("TermsAndConditions", true)) || (hasSubscription));
  }

  /**
   * Contacts missing from the store (getHash returns -1) are ADD, and differing hashes are UPD.
   * Stored ids absent from the current table are DEL. For example, current {1:a, 2:b} against
   * stored {1:c, 3:d} gives 1 UPD, 2 ADD, 3 DEL, so the result is true.
   */
  public static boolean hasContactsChanged(Context context)
  {
    Hashtable currentHashes = AutoSyncScreen.HashStore.buildHashTable(context);

    // A null hash table returns false before the database is opened.
    if (currentHashes == null)
    {
      AppLogger.writeTrace("hasContactsChanged => No hashes found. no need to sync.");
      return false;
    }
    Enumeration contactIds = currentHashes.keys();

    Hashtable changes = new Hashtable();

    AppLogger.writeTrace("hasContactsChanged checking new hashes");

    HashDbAdapter hashDb = new HashDbAdapter(context);
    try
    {
      // The database must be open before getHash and queryAll are called.
      hashDb.open();

      while (contactIds.hasMoreElements())
      {
        Integer contactId = (Integer)contactIds.nextElement();
        int currentHash = ((Integer)currentHashes.get(contactId)).intValue();
        int storedHash = hashDb.getHash(contactId.intValue(), "O3SISContactHashes");

        if (storedHash == -1)
          changes.put(contactId, "ADD");
        else if (storedHash != currentHash)
          changes.put(contactId, "UPD");
      }
      // This second pass over the stored rows finds deleted contacts.
      Cursor cursor = hashDb.queryAll("O3SISContactHashes");
      try
      {
        while (cursor.moveToNext())
        {
          int contactId = cursor.getInt(cursor.getColumnIndex("conID"));
          // contactId autoboxes to Integer, so it matches the Integer keys read from the enumeration.
          if (currentHashes.get(contactId) == null)
            changes.put(contactId, "DEL");
        }
        AppLogger.writeTrace("hasContactsChanged: " + (changes.size() > 0));
      }
      finally
      {
        cursor.close();
      }
    }
    finally
    {
      // Close failures are ignored, so the computed result is still returned.
      try
      {
        HashDbAdapter.HashDbHelper helper = hashDb.helper;
        hashDb.database.close();
        helper.close();
      }
      catch (Exception e)
      {
      }
    }
    return changes.size() > 0;
  }
}
