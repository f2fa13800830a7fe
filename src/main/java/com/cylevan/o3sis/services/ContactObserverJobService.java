package com.cylevan.o3sis.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import app.sync.AppLogger;
import app.sync.ApplicationStateTemplate;
import app.sync.ContactChangeSync;
import app.sync.SyncStatusChecker;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ContactObserverJobService extends JobService {
    @Override
    @RequiresApi(Build.VERSION_CODES.N)
    public boolean onStartJob(JobParameters params) {
        AppLogger.writeTrace("ContactObserverJobService.onStartJob");
        // A change is counted on every run, even when contact sync is off and nothing is
        // rescheduled.
        new ContactChangeSync(this).recordChange();

        // The job is scheduled again only while contact sync is active. Otherwise this run is the
        // last.
        if (SyncStatusChecker.isContactsSyncActive(this)) {
            ApplicationStateTemplate.scheduleContactJob(this);
        }
        // Returning false tells JobScheduler the work finished synchronously, so jobFinished is
        // never called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
