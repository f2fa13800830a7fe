package com.cylevan.core.syncml.datatypes;

public class DataStoreItemFactory 
{
	/**
	 * Shared by every caller, so replacing it changes what all later factory calls build.
	 */
	protected static Class implClass = DefaultDataStoreItem.class;
	
	public static void setImplementation(Class implClass)
	{
		DataStoreItemFactory.implClass = implClass;
	}
	
	private static DataStoreItem getDataStoreItem()
	{
		try {
			  // The class needs an accessible no-argument constructor and must implement
			  // DataStoreItem. Otherwise the stack trace is printed and null is returned, or a
			  // ClassCastException is thrown.
			  return (DataStoreItem) implClass.newInstance();
		} catch ( java.lang.InstantiationException e ) {
			e.printStackTrace();
		} catch ( java.lang.IllegalAccessException e ) {
			e.printStackTrace();
		}
	  return null;
	}
	
	public static DataStoreItem getDataStoreItem(int dataType)
	{
		DataStoreItem dsi = getDataStoreItem();
		
		dsi.setM_AddServer(0);
		dsi.setM_UpdServer(0);
		dsi.setM_DelServer(0);
		dsi.setM_AddClient(0);
		dsi.setM_UpdClient(0);
		dsi.setM_DelClient(0);
		dsi.setLogin("");
		dsi.setPassword("");
		dsi.setActive(true);
		dsi.setDataType(dataType);
		dsi.setLastAnchor("0");
		dsi.setNextAnchor("1");
		
		// Only types 1, 2, 4 and 16 get a MIME type, database names and sync type. Any other type
		// leaves these unset.
		if (dataType == SCLEngine.fContacts)
		{
			dsi.setMimeType("text/x-vcard");
			dsi.setClientDB("cli_contacts");
			dsi.setServerDB("contacts");
			dsi.setM_SyncType(SCLEngine.fFastSync);
		}
		else if (dataType == SCLEngine.fAppointments)
		{
			dsi.setMimeType("text/x-vcalendar");
			dsi.setClientDB("cli_appointments");
			dsi.setServerDB("appointments");
			dsi.setM_SyncType(SCLEngine.fFastSync);
		}
		else if (dataType == SCLEngine.fTasks)
		{
			dsi.setMimeType("text/x-vcalendar");
			dsi.setClientDB("cli_tasks");
			dsi.setServerDB("tasks");
			dsi.setM_SyncType(SCLEngine.fFastSync);
		}
		else if (dataType == SCLEngine.fMail)
		{
			dsi.setMimeType("application/vnd.omads-email+xml");
			dsi.setClientDB("cli_mail");
			dsi.setServerDB("mail");
			dsi.setM_SyncType(SCLEngine.fFastSync);
		}
		
		return dsi;
	}
}
