/*
 * Counts changes to the appointment data store (database 2) in shared preferences and, for
 * subscribed users, schedules a sync with the calendar-observer origin. recordChange does nothing
 * when that database is disabled or a sync is already running, so changes made during a sync are
 * never counted.
 */
package app.sync;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public final class AppointmentChangeSync extends SyncReminderBase
{
    public AppointmentChangeSync(Service service)
    {
        super(service);
    }

    public final void recordChange()
    {
        if (!AppConfig.isDatabaseEnabled(2))
            return;

        // Creates the shared SyncContext on first use so the syncRunning check below never reads
        // through null.
        if (SyncContext.instance == null)
            SyncContext.instance = new SyncContext();

        if (SyncContext.instance.syncRunning)
            return;

        boolean hassub = false;

        if (service != null)
        {
            SharedPreferences settings = service.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);

            hassub = settings.getBoolean("hassub", false);
            int apptChangeCount = settings.getInt("apptchanges", 0);

            SharedPreferences.Editor editor = settings.edit();
            // Pre-increment: a stored count of 4 is written back as 5, and 5 is what the trace
            // logs.
            editor.putInt("apptchanges", ++apptChangeCount);
            editor.commit();

            AppLogger.writeTrace("Appointment Change Count: " + apptChangeCount);
        }

        // Without a service, hassub stays false, so the not-subscribed trace is logged even though
        // preferences were never read.
        if (service != null && hassub)
            scheduleSync(SyncService.ORIGIN_CALENDAR_OBSERVER);
        else
            AppLogger.writeTrace("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
    }
}
