package app.sync;

/**
 * Setup runnable.
 * 
 */
final class SetupRunnable implements Runnable {
	private AutoSyncScreen activity;

	SetupRunnable(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Runs the screen's setup steps when run.
		AutoSyncScreen.runSetupSteps(activity);
	}
}
