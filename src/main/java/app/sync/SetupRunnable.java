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
		// One status tick: refreshes the screen's progress bar and texts.
		activity.updateStatus();
	}
}
