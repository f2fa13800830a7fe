package com.cylevan.o3sis.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import app.sync.AppLogger;
import app.sync.SyncReminderCheck;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class RemindMeSyncJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        AppLogger.writeTrace("RemindMeSyncJobService.onStartJob");
        // The reminder check runs synchronously inside the job callback.
        SyncReminderCheck.checkSyncReminder(this);

        // Returning false means the job is complete when this method returns, and jobFinished is
        // not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
