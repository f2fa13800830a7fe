/*
 * Shows the outcome of the last sync for the selected profile: when it ended, whether it was a
 * restore or a sync, and added, updated and deleted counts for the contacts and calendar stores.
 * Each count is the sum of the server-side and client-side figures on that store's DataStoreItem.
 * isStoreEnabled decides whether a store's panel is shown, and findStoreItem picks that store's
 * entry out of the profile's item table. A profile with no sync end time counts as never synced,
 * and each enabled panel then shows a not-synced-yet note in place of its numbers.
 */
package app.sync;

import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class SummaryActivity extends BaseActivity 
{
	/**
	 * Taken from the "MANUAL" intent extra; false when the extra is absent.
	 */
	private boolean manualSync;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		manualSync = getIntent().getBooleanExtra("MANUAL", false);

		// Assigned before super.onCreate so the inherited field already holds the value while the
		// base class's onCreate runs.
		this.isManual = manualSync;

    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.screen_summary);
        setTitle(AppConfig.getResourceString(R.string.summary));

		// clear any notifications
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
		try
		{
			// Removes the notification posted under this id; any exception from the manager is
			// ignored so the screen still opens.
			notificationManager.cancel(7632872);
		}
		catch(Exception ex) { }

		// Opened manually, the user may pull out the navigation drawer; otherwise it stays locked
		// closed.
		if(isManual)
		{
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		else
		{
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
    	AppLogger.writeTrace("SWITCHING TO SUMMARY SCREEN");

        SyncProfile profile = ProfileManager.getInstance(this).getSelectedProfile();
    	
    	// With no selected profile the layout keeps its defaults and no store panel is filled in.
    	if(profile != null)
    	{
			TextView lbl;
    		TextView txtLastSync = (TextView)findViewById(R.id.txtLastSync);
            Date dtLastSync = profile.getSyncEnd();
    		if(dtLastSync != null)
            {
                // Formats the end time as day/month/year, then hour (1–24) and minute.
                txtLastSync.setText(DateFormat.format("dd/MM/yyy - kk:mm", dtLastSync).toString());
            }
    		else
                txtLastSync.setText("");

            txtLastSync = (TextView)findViewById(R.id.txtLabelLastSync);
            // The label reads "last restore" when the profile was a refresh, otherwise "last
            // sync".
            txtLastSync.setText((profile.isRefresh() ? R.string.summary_last_restore : R.string.summary_last_sync));

            SyncProfile currentProfile = ProfileManager.getInstance(this).getSelectedProfile();
            Hashtable fdsitems = currentProfile.getDataStoreItemList();
            boolean sync_first_run_flag = false;
            // No recorded end time means no sync has ever completed for this profile.
            if(currentProfile.getSyncEnd() == null)
                sync_first_run_flag = true;
            LinearLayout contactStatus = (LinearLayout)findViewById(R.id.contactSyncStatus);
            LinearLayout calendarStatus = (LinearLayout)findViewById(R.id.calendarSyncStatus);
            // contacts
            if(isStoreEnabled(1))
            {
                DataStoreItem fdsitem = findStoreItem(fdsitems, 1);
                TextView lblAdded = (TextView)contactStatus.findViewById(R.id.txtContactAdded);
                TextView lblUpdated = (TextView)contactStatus.findViewById(R.id.txtContactUpdated);
                TextView lblRemoved = (TextView)contactStatus.findViewById(R.id.txtContactRemoved);
                // On a first run the counts table is hidden and only the note is shown, even if a
                // store item exists.
                if(sync_first_run_flag)
                {
                    TextView txtNotSyncedYet = (TextView)contactStatus.findViewById(R.id.txtContactNotSyncedYet);
                    txtNotSyncedYet.setVisibility(View.VISIBLE);
                    txtNotSyncedYet.setText(AppConfig.getResourceString(R.string.summary_not_synced_yet));
                    TableLayout tableContactContent = (TableLayout)contactStatus.findViewById(R.id.layoutContactContent);
                    tableContactContent.setVisibility(View.GONE);
                }else
                {
                    // A missing item, or one not part of the last sync, shows dashes instead of
                    // numbers.
                    if(fdsitem != null && fdsitem.isIncludedInLastSync())
                    {
                        lbl = (TextView)contactStatus.findViewById(R.id.lblContactAdded);
                        // Example: 3 added on the server plus 2 on the client shows "5".
                        lblAdded.setText(String.valueOf(fdsitem.getM_AddServer() + fdsitem.getM_AddClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_added));
                        lbl = (TextView)contactStatus.findViewById(R.id.lblContactUpdated);
                        lblUpdated.setText(String.valueOf(fdsitem.getM_UpdServer() + fdsitem.getM_UpdClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_updated));
                        lbl = (TextView)contactStatus.findViewById(R.id.lblContactRemoved);
                        lblRemoved.setText(String.valueOf(fdsitem.getM_DelServer() + fdsitem.getM_DelClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_deleted));
                    }else
                    {
                        lblAdded.setText("-");
                        lblUpdated.setText("-");
                        lblRemoved.setText("-");
                    }
                }
                lbl = (TextView)findViewById(R.id.contactsHeader);
                lbl.setText(AppConfig.getResourceString(R.string.contacts));
            }else
            {
                // A disabled store hides its whole panel, header included.
                contactStatus.setVisibility(View.GONE);
            }
            // calendar
            if(isStoreEnabled(2))
            {
                DataStoreItem fdsitem = findStoreItem(fdsitems, 2);
                TextView lblAdded = (TextView)calendarStatus.findViewById(R.id.txtCalendarAdded);
                TextView lblUpdated = (TextView)calendarStatus.findViewById(R.id.txtCalendarUpdated);
                TextView lblRemoved = (TextView)calendarStatus.findViewById(R.id.txtCalendarRemoved);
                if(sync_first_run_flag)
                {
                    TextView txtNotSyncedYet = (TextView)calendarStatus.findViewById(R.id.txtCalendarNotSyncedYet);
                    txtNotSyncedYet.setVisibility(View.VISIBLE);
                    txtNotSyncedYet.setText(AppConfig.getResourceString(R.string.summary_not_synced_yet));
                    TableLayout tableCalendarContent = (TableLayout)calendarStatus.findViewById(R.id.layoutCalendarContent);
                    tableCalendarContent.setVisibility(View.GONE);
                }else
                {
                    // Same rule as contacts: counts only for a store that took part in the last
                    // sync.
                    if(fdsitem != null && fdsitem.isIncludedInLastSync())
                    {
                        lbl = (TextView)findViewById(R.id.lblCalendarAdded);
                        lblAdded.setText(String.valueOf(fdsitem.getM_AddServer() + fdsitem.getM_AddClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_added));
                        lbl = (TextView)findViewById(R.id.lblCalendarUpdated);
                        lblUpdated.setText(String.valueOf(fdsitem.getM_UpdServer() + fdsitem.getM_UpdClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_updated));
                        lbl = (TextView)findViewById(R.id.lblCalendarRemoved);
                        lblRemoved.setText(String.valueOf(fdsitem.getM_DelServer() + fdsitem.getM_DelClient()));
                        lbl.setText(AppConfig.getResourceString(R.string.summary_deleted));
                    }else
                    {
                        lblAdded.setText("-");
                        lblUpdated.setText("-");
                        lblRemoved.setText("-");
                    }
                }
                lbl = (TextView)findViewById(R.id.calendarHeader);
                lbl.setText(AppConfig.getResourceString(R.string.calendar));
            }else
            {
                // A disabled calendar store hides its whole panel.
                calendarStatus.setVisibility(View.GONE);
            }
    	}
    }

    /**
     * Decides whether data type dt gets a panel. When the profile's "SettingsSavedRemotely" value
     * (default "version0") is "version1" or "version2", the profile's own items decide. Otherwise
     * the local database setting for dt decides. It reads the selected profile again, so it relies
     * on one being set, as the caller has already checked.
     */
    private boolean isStoreEnabled(int dt)
    {
        boolean storeEnabled = true;
        Hashtable fdsitems = ProfileManager.getInstance(this).getSelectedProfile().getDataStoreItemList();
        String settings_saved_remote = AppConfig.getProfileValue("SettingsSavedRemotely", ProfileManager.getInstance(SummaryActivity.this).getSelectedProfile(), "version0");

        if (settings_saved_remote.equals("version1") || settings_saved_remote.equals("version2"))
        {
            // a store missing from the profile counts as disabled
            storeEnabled = false;
            // The first item of type dt decides: enabled unless its server state is 2. Hashtable
            // order is unspecified, so with duplicate types any one of them may decide.
            for (Enumeration enu = fdsitems.elements(); enu.hasMoreElements();)
            {
                DataStoreItem issrv = (DataStoreItem)enu.nextElement();
                if(issrv.getDataType() == dt)
                {
                    storeEnabled = issrv.getServerState() != 2;
                    break;
                }
            }
        }else
        {
            if (!AppConfig.isDatabaseEnabled(dt))
                storeEnabled = false;
        }
        return storeEnabled;
    }

    /**
     * Returns the first item whose data type equals dt, or null. issrv is reset to null after each
     * miss, so a loop that runs out without a match returns null rather than the last item looked
     * at. Example: items of types 2 and 3 with dt 1 give null.
     */
    private static DataStoreItem findStoreItem(Hashtable fdsitems, int dt)
    {
        DataStoreItem issrv = null;
        for (Enumeration enu = fdsitems.elements(); enu.hasMoreElements();)
        {
            issrv = (DataStoreItem)enu.nextElement();
            if(issrv.getDataType() == dt)
            {
                break;
            }
            issrv = null;
        }
        return issrv;
    }

}
