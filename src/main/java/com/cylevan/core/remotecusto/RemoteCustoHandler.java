/*
 * SAX handler that turns a remote customization XML document into an AppConfig. startElement
 * pushes "/" + localName onto tagStack, characters collects text, and endElement compares the
 * whole path, such as "/ClientSettings/Databases/DB/Enable", to decide where the trimmed text
 * goes, then clears the text and pops the tag. ID and Name elements only set curID or curDlgName,
 * which later sibling elements combine into keys, so an ID must appear before the entries that use
 * it. endDocument hands the collected tables to the result, read through getResponse.
 */
package com.cylevan.core.remotecusto;

import java.util.Hashtable;

import app.sync.AppConfig;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteCustoHandler extends DefaultHandler
{

	/**
	 * Stays null until the first characters call, then is replaced at every end tag, so a parent
	 * element sees only the text that came after its last child closed.
	 */
	private StringBuilder currentTextBuffer;
	/**
	 * Path of the open elements, e.g. "/ClientSettings/Databases/DB"; created in startDocument, so
	 * the parser must call that before any element event.
	 */
	private StringBuffer tagStack;
	private AppConfig result;

	private String version;

	private String settingsURL;
	private String graphicsVersion;
	private String curDlgName;
	private String curID;
	private String help;

	/**
	 * Created once per handler rather than per document, so a handler reused for a second parse
	 * keeps the earlier entries.
	 */
	private Hashtable<String, String> graphicsTable;
	private Hashtable<String, String> stringtable;
	private Hashtable<String, String> miscellaneousTable;
	private Hashtable<String, String> databasesTable;
	private Hashtable<String, String> credentials;
	private Hashtable<String, String> eventsTable;

	/**
	 * Null before startDocument; the tables are attached to it only in endDocument.
	 */
	public AppConfig getResponse()
	{
		return this.result;
	}

	public RemoteCustoHandler()
	{
		this.graphicsTable = new Hashtable<String, String>();
		this.stringtable = new Hashtable<String, String>();
		this.miscellaneousTable = new Hashtable<String, String>();
		this.databasesTable = new Hashtable<String, String>();
		this.credentials = new Hashtable<String, String>();
		this.eventsTable = new Hashtable<String, String>();
	}

	@Override
	public void startDocument()
	{
		this.tagStack = new StringBuffer();
		this.result = new AppConfig();
	}

	@Override
	public void endDocument()
	{
		
		// Passes the table objects themselves, so the result and the handler share the same maps;
		// version stays null if no Version element was seen.
		this.result.setVersion(this.version);
		this.result.setCredentialsTable(this.credentials);
		this.result.setDatabasesTable(this.databasesTable);
		this.result.setGraphicsTable(this.graphicsTable);
		this.result.setMiscellaneousTable(this.miscellaneousTable);
		this.result.setStringTable(this.stringtable);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		this.tagStack.append("/" + localName);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Falls back to "" when no character data has arrived yet.
		String currentText = this.currentTextBuffer == null ? "" : this.currentTextBuffer.toString().trim();
		
		if (tagStack.toString().equals("/ClientSettings/Version"))
		{
			this.version = currentText;
		}

		// Feature Settings section
		else if (tagStack.toString().equals(
				"/ClientSettings/Miscellaneous/Feature/ID"))
		{
			// curID is shared by the Feature, MediaLib, DB and String sections and keeps its last
			// value until another ID element overwrites it.
			this.curID = currentText;
		}
		else if (tagStack.toString().equals("/ClientSettings/Credentials/URL"))
		{
			this.credentials.put("URL", currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Credentials/Login"))
		{
			this.credentials.put(RCTokens.CREDENTIALS_LOGIN, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Credentials/Password"))
		{
			this.credentials.put(RCTokens.CREDENTIALS_PASSWORD, currentText);
		}
		// store every feature's Enable, DefaultEnable and Value entry
		else if (tagStack.toString().equals(
				"/ClientSettings/Miscellaneous/Feature/Enable"))
		{
			// With ID "AutoSync" and Enable "YES" this stores "AutoSync.Enable" = "YES"; if no ID
			// came first, concatenation gives the key "null.Enable".
			this.miscellaneousTable.put(this.curID
					+ RCTokens.SUFFIX_ENABLED, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Miscellaneous/Feature/DefaultEnable"))
		{
			this.miscellaneousTable.put(this.curID
					+ RCTokens.SUFFIX_DEFAULT_ENABLE, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Miscellaneous/Feature/Value"))
		{
			this.miscellaneousTable.put(this.curID
					+ RCTokens.SUFFIX_VALUE, currentText);
		}		
		else if (tagStack.toString().equals(
				"/ClientSettings/Help/File"))
		{

			// Written straight onto result, which already exists since startDocument.
			this.result.setHelpURL(currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/MediaLib/Feature/ID"))

			this.curID = currentText;
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/ID"))
		{
			this.curID = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/ServerDB"))
		{
			// DB entries are keyed by the DB ID plus a suffix, e.g. "Contacts" + ".ServerDB".
			this.databasesTable.put(this.curID
					+ RCTokens.SUFFIX_SERVERDB, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/Enable"))
		{
			this.databasesTable.put(this.curID
					+ RCTokens.SUFFIX_ENABLED, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/DefaultEnable"))
		{
			this.databasesTable.put(this.curID
					+ RCTokens.SUFFIX_DEFAULT_ENABLE, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/FileTypes"))
		{
			this.databasesTable.put(this.curID
					+ RCTokens.VALID_FILE_TYPES, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Databases/DB/DefaultPath"))
		{
			this.databasesTable.put(this.curID+ 
					".DefaultPath", currentText);
		}			
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/DateFormat"))
		{
			// These two values go into public fields of the result rather than into a table.
			this.result.pendingValue = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Caption"))
		{
			this.result.pendingKey = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Dialog/Name"))
		{
			this.curDlgName = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Dialog/String/ID"))
		{
			this.curID = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Dialog/String/Value"))
		{
			// For Name "DlgSettings" and ID "SyncOnRoaming" this stores the key
			// "DlgSettings.SyncOnRoaming".
			this.stringtable.put(this.curDlgName + "." + this.curID, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Menu/String/ID"))
		{
			this.curID = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/Menu/String/Value"))
		{
			// Menu strings get the fixed "Menu." prefix, so they cannot collide with top-level
			// string IDs.
			this.stringtable.put("Menu." + this.curID, currentText);
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/String/ID"))
		{
			this.curID = currentText;
		}
		else if (tagStack.toString().equals(
				"/ClientSettings/Stringtable/String/Value"))
		{
			this.stringtable.put(this.curID, currentText);
		}

		// Clears the text even for paths that no branch matched, so stray text does not carry over
		// to the next element.
		this.currentTextBuffer = new StringBuilder();

		// remove end element tag from stack
		int i = tagStack.lastIndexOf("/" + localName);

		tagStack.replace(i, tagStack.length(), "");
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Appends because a parser may deliver one text node across several characters calls.
		if (this.currentTextBuffer == null)
			this.currentTextBuffer = new StringBuilder();

		this.currentTextBuffer.append(ch, start, length);
	}

}
