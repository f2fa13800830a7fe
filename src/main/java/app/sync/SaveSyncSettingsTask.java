/*
 * Sends the permission-screen checkbox choices to the settings handler, then runs a success or
 * connection-error task on the UI thread. The parameter names depend on the profile's
 * "SettingsSavedRemotely" value: "version1" and "version2" use Calendar and BackgroundSync, any
 * other value uses Appointments and Tasks.
 */
package app.sync;

import java.util.Hashtable;

/**
 * This class saves the settings the user has changed in the permission screen.
 */
final class SaveSyncSettingsTask implements Runnable
{
	final SettingsActivity owner;

	SaveSyncSettingsTask(SettingsActivity owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		// generate the parameters
		Hashtable<String,Integer> params = new Hashtable<String,Integer>();
		params.put( "Contacts", owner.contactsCheck.isChecked() ? new Integer( 1 ) : new Integer( 0 ) );

		// When the profile has no value, "version0" is used, which selects the Appointments/Tasks
		// keys.
		String settingsSavedRemotely = AppConfig.getProfileValue( "SettingsSavedRemotely", ProfileManager.getInstance( owner ).getSelectedProfile(), "version0" );
		if( settingsSavedRemotely.equals( "version1" ) || settingsSavedRemotely.equals( "version2" ) ){
			params.put( "Calendar", owner.appointmentsCheck.isChecked() ? new Integer( 1 ) : new Integer( 0 ) );
			params.put( "BackgroundSync", owner.autoSyncRadio.isChecked() ? new Integer( 1 ) : new Integer( 0 ) );
		}
		else
		{
			params.put( "Appointments", owner.appointmentsCheck.isChecked() ? new Integer( 1 ) : new Integer( 0 ) );
			// Tasks takes the appointments checkbox value, so both keys always carry the same
			// flag.
			params.put( "Tasks", owner.appointmentsCheck.isChecked() ? new Integer( 1 ) : new Integer( 0 ) );
		}

		if( new SidSettingsHandler( owner ).saveSettings( params ) )
		{
			// Content observers are restarted only after a successful save.
			SettingsActivity.restartContentObservers(owner);
			owner.runOnUiThread( new SaveSettingsTask( this ) );
		}
		else
		{
			owner.runOnUiThread( new ConnectionErrorToast( this ) );
		}
	}

}
