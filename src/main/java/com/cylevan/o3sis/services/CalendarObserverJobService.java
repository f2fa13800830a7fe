package com.cylevan.o3sis.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import app.sync.AppLogger;
import app.sync.ApplicationStateTemplate;
import app.sync.AppointmentChangeSync;
import app.sync.SyncStatusChecker;

/**
 * Job run when the scheduled calendar job fires. onStartJob needs API 24 even though the class
 * only requires API 21.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class CalendarObserverJobService extends JobService {
    @Override
    @RequiresApi(Build.VERSION_CODES.N)
    public boolean onStartJob(JobParameters params) {
        AppLogger.writeTrace("CalendarObserverJobService.onStartJob");
        // A change is counted on every run, even when appointment sync is off and
        // nothing is rescheduled.
        new AppointmentChangeSync(this).recordChange();

        if (SyncStatusChecker.isAppointmentsSyncActive(this))
            ApplicationStateTemplate.scheduleCalendarJob(this);
        // Returning false tells JobScheduler the work finished synchronously, so jobFinished is
        // never called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
