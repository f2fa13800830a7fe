/*
 * Base state for the update notifier's state machine. It implements SyncDelegate with defaults: it
 * reports no mandatory or other upgrade, logs and ignores sync configurations, and runs the SSO
 * flows through fresh handlers, while promptUpdate stores the remote version codes. Subclasses
 * such as ActiveState call super.promptUpdate first and then switch the owner's state. The static
 * helpers manage background work: on API 26 (O) and above they use JobScheduler jobs with IDs 1000
 * (contacts), 1001 (calendar) and 2000 (remind-me sync), the same IDs being used to schedule and
 * to cancel, and below O they start, stop or re-register services instead.
 */
package app.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cylevan.core.models.SyncConfiguration;
import com.cylevan.o3sis.services.CalendarObserverJobService;
import com.cylevan.o3sis.services.ContactObserverJobService;
import com.cylevan.o3sis.services.RemindMeSyncJobService;

public class ApplicationStateTemplate  implements SyncDelegate {
	
	public ApplicationStateTemplate(final UpdateNotifier owner) {
		this.owner = owner;
	}
	
	/**
	 * Notifier whose state field subclasses replace on a transition; it stays null when the
	 * no-argument constructor is used.
	 */
	protected UpdateNotifier owner;
	
	/**
	 * Logs both codes and stores them through UpdateStore without changing state, so overriding
	 * states call this first to keep the stored codes current before deciding on a transition.
	 */
	@Override
	public void promptUpdate(final Context context, final int mandoVersionCode, final int optionalVersionCode) {
		AppLogger.writeTrace("Remote version code mandatoryCode:"+mandoVersionCode+" optionalCode:"+optionalVersionCode);
		UpdateStore.getInstance();
		UpdateStore.setMandatoryUpdateVersionCode(context, mandoVersionCode);
		UpdateStore.setOptionalUpdateVersionCode(context, optionalVersionCode);
	}

	/**
	 * Default for states that cannot sync: the configuration is only logged and no sync is
	 * started.
	 */
	@Override
	public void applySyncConfiguration(final SyncContext context, SyncConfiguration syncConfiguration) {
		AppLogger.writeTrace("ApplicationStateTemplate:Unhandled operation");
	}

	@Override
	public boolean isMandatoryUpdateRequired() {
		return false;
	}

	@Override
	public boolean isUpgradeRequired() {
		return false;
	}

	/**
	 * Each authentication method builds a new handler for the given app and returns whatever its
	 * handle() yields; nothing is kept here between calls.
	 */
	@Override
	public SsoResponse executeAuthenticationFlow(final EncodingChecker app) {
		return BaseActivity.SettingsHandler.create(app).handle();
	}

	@Override
	public SsoResponse retrieveRemoteSettings(final EncodingChecker app) {
		return new SidSettingsHandler(app).handle();
	}

	@Override
	public SsoResponse executeSeamlessAuthFlow(final EncodingChecker app) {
		return new SeamlessAuthSettingsHandler(app).handle();
	}

	/**
	 * Leaves owner null, so this form only suits states whose methods never read owner
	 * (ActiveState's promptUpdate does).
	 */
	public ApplicationStateTemplate() {
	}

	/**
	 * On O and above this delegates to scheduleObserverJobs; below that it starts PimChangeService
	 * directly, with FLAG_ACTIVITY_NEW_TASK added alongside FLAG_FROM_BACKGROUND.
	 */
	public static void startObservers(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        scheduleObserverJobs(context);
        } else {
	        Intent intent = new Intent(context, PimChangeService.class);
	        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
        }
    }

	@RequiresApi(api = Build.VERSION_CODES.N)
    public static void scheduleObserverJobs(Context context) {
	    // A job is scheduled only for a data type whose sync is active, and only when no job with
	    // that ID is pending, so repeated calls leave an existing observer job in place.
	    boolean isContactServiceActive = SyncStatusChecker.isContactsSyncActive(context);
	    boolean isScheduledServiceActive = SyncStatusChecker.isAppointmentsSyncActive(context);

        if (isContactServiceActive) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler.getPendingJob(1000) == null) {
                scheduleContactJob(context);
            }
        }

        if (isScheduledServiceActive) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler.getPendingJob(1001) == null) {
                scheduleCalendarJob(context);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void scheduleCalendarJob(Context context) {
        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 1001 runs CalendarObserverJobService when the events URI changes;
        // FLAG_NOTIFY_FOR_DESCENDANTS widens the trigger to every URI below it.
        JobInfo.Builder builder = new JobInfo.Builder(1001, new ComponentName(context, CalendarObserverJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(AndroidAppointmentDB.getEventsUri(),
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        mJobScheduler.schedule(builder.build());
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
	public static void scheduleContactJob(Context context) {
        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Same pattern as the calendar job, using ID 1000 and the contacts provider URI.
        JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context, ContactObserverJobService.class));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(Uri.parse("content://com.android.contacts/contacts"),
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        mJobScheduler.schedule(builder.build());
    }
	
	/**
	 * Undoes startObservers; the IDs cancelled here must match those in scheduleContactJob and
	 * scheduleCalendarJob, and below O the service's observers are unregistered instead.
	 */
	public static void cancelObservers(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(1000);
            jobScheduler.cancel(1001);
        } else {
            PimChangeService.unregisterObservers();
        }
    }
	
	/**
	 * On O and above this re-runs scheduleObserverJobs, whose pending-job checks avoid duplicates;
	 * below O the observers are registered again on PimChangeService.
	 */
	public static void restartObservers(ContextWrapper context) {
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	         scheduleObserverJobs(context);
         } else {
	         PimChangeService.registerObservers();
         }
    }

	public static void scheduleRemindMeSync(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Interval in days from the RemindMeTimerInterval setting, defaulting to 7.
            int days = Integer.parseInt(AppConfig.getString("RemindMeTimerInterval", "7"));
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // An already pending job 2000 is left untouched, so a changed interval only applies
            // once that job is gone.
            if (jobScheduler.getPendingJob(2000) == null) {
                // The long literal keeps the product in long arithmetic: 7 days gives 604800000
                // ms, and counts of 25 days or more do not wrap as int arithmetic would.
                long millis = days * 86400000L;
                // setPersisted(true) keeps the periodic job scheduled across device reboots.
                jobScheduler.schedule(new JobInfo.Builder(2000, new ComponentName(context, RemindMeSyncJobService.class)).setPeriodic(millis).setPersisted(true).build());
            }
        } else {
            // Below O the service is stopped and then started, so an instance that is already
            // running is restarted rather than left as it was.
            Intent remindme = new Intent(context, BacklightService.class);
            context.stopService(remindme);
            context.startService(remindme);
        }
    }
	
}
