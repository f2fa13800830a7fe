package com.cylevan.o3sis.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import app.sync.AppLogger;
import app.sync.HttpCallback;
import app.sync.HttpRequestTask;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class SettingsRetrieveJobService extends JobService implements HttpCallback {
    /**
     * Kept so that httpDone can report completion for this run.
     */
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.jobParameters = params;
        AppLogger.writeTrace("Performing settings retrieve from SettingsRetrieveJobService");
        new HttpRequestTask(this, this).execute();

        // Returning true keeps the job alive until httpDone calls jobFinished after the
        // asynchronous request.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // If the system stops the job early, it is not rescheduled.
        return false;
    }

    @Override
    public void httpDone(int actionTag, String responseString, int errorCode) {
        AppLogger.writeTrace("Marking SettingsRetrieveJobService as finished.");
        // The job is finished without a reschedule, whatever the result code.
        jobFinished(this.jobParameters, false);
    }
}
