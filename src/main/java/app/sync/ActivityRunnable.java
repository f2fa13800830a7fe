package app.sync;

/**
 * Activity runner.
 * 
 */
final class ActivityRunnable implements Runnable {
	private AutoSyncScreen activity;

	ActivityRunnable(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Starts the sync for the given screen when run.
		AutoSyncScreen.startSyncAction(activity);
	}
}
