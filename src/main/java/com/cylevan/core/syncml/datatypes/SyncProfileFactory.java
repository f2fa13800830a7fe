package com.cylevan.core.syncml.datatypes;

public class SyncProfileFactory 
{
	/**
	 * Shared by every caller, so replacing it changes what all later factory calls build.
	 */
	protected static Class implClass = DefaultSyncProfile.class;
	
	public static void setImplementation(Class implClass)
	{
		SyncProfileFactory.implClass = implClass;
	}
	
	public static SyncProfile newInstance()
	{
		try {
			  return (SyncProfile) implClass.newInstance();
		} catch ( java.lang.InstantiationException e ) {
			e.printStackTrace();
		} catch ( java.lang.IllegalAccessException e ) {
			e.printStackTrace();
		}
	  return null;
	}
}
