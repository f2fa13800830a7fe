package app.sync;

/**
 * Posted to refresh the sync screen's status.
 * 
 */
final class StatusUpdateRunnable implements Runnable {
	private AutoSyncScreen activity;

	StatusUpdateRunnable(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// One status tick: refreshes the screen's progress bar and texts.
		activity.updateStatus();
	}
}
