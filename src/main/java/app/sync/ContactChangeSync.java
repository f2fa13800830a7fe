package app.sync;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

/**
* This synchronizd the contacts everytime there is a change in contact.
*
*/
public final class ContactChangeSync extends SyncReminderBase
{

    /**
     * Creates an instance of this class.
     *
     * @param svc
     *            The service object.
     */
    public ContactChangeSync(Service svc)
    {
        super(svc);
    }

    /**
     * Throttles the settings retrieve that contact changes trigger: true while the last retrieve
     * is less than an hour old on Wi-Fi, or less than a day old otherwise. Otherwise the retrieve
     * time is recorded as now and false is returned.
     */
    public static boolean shouldSkipSync(boolean wifi)
    {
        long interval = wifi ? 3600000L : 86400000L;
        long now = System.currentTimeMillis();
        long last = SsoPreferences.getLastSettingsRetrieveTime(PimChangeService.service);
        if (now >= last && now - last < interval) {
            return true;
        }
        SsoPreferences.saveLastSettingsRetrieveTime(PimChangeService.service);
        return false;
    }


    /**
     * Counts a contact change and schedules a sync if the user is subscribed.
     */
    public final void recordChange()
    {
        if (SyncContext.instance == null){
            SyncContext.instance = new SyncContext();
        }

        if (SyncContext.instance.syncRunning){
            return;
        }

        if (!AppConfig.isDatabaseEnabled(1)){
            return;
        }

        boolean hasSubscription = false;
        if (service != null)
        {
            SharedPreferences prefs = service.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);

            // Counts the number of times contacts changed.
            hasSubscription = prefs.getBoolean("hassub", false);
            int count = prefs.getInt("conchanges", 0);

            long lastChange = prefs.getLong("lastChange", 0L);
            long currentTime = System.currentTimeMillis();
            // Notifications less than 1 second apart are treated as the same contact change.
            if (currentTime  < (lastChange + 1000)) {
                AppLogger.writeTrace("Last observer notification was less than 1 second ago. we assume its the same contact.");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastChange", currentTime);
                editor.commit();
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("conchanges", ++count);
            editor.putLong("lastChange", currentTime);
            editor.commit();
            AppLogger.writeTrace("Contact Change Count: " + count);
        }

        // Sync is only initiated if the user is subscribed. Defaulting false
        if (service != null && hasSubscription) {
            scheduleSync(SyncService.ORIGIN_CONTACT_OBSERVER);
        } else {
            AppLogger.writeTrace("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
        }
    }
}
