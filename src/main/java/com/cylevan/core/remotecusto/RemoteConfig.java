package com.cylevan.core.remotecusto;

import java.util.Hashtable;

/**
 * Receives the tables and versions parsed from a remote customization document.
 */
public interface RemoteConfig
{
	void setVersion(String version);

	void setGraphicsVersion(String graphicsVersion);

	void setHelpURL(String helpUrl);

	void setCredentialsTable(Hashtable credentialsTable);

	void setMiscellaneousTable(Hashtable miscellaneousTable);

	void setStringTable(Hashtable stringTable);

	void setEventsTable(Hashtable eventsTable);

	void setGraphicsTable(Hashtable graphicsTable);

	Hashtable getGraphicsTable();

	void setDatabasesTable(Hashtable databasesTable);

	Hashtable getDatabasesTable();
}
