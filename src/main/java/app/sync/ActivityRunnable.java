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
		// One animation tick: shows the next frame of the sync animation.
		activity.advanceAnimationFrame();
	}
}
