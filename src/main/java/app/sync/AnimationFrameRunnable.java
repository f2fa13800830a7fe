package app.sync;

/**
 * Animation frame runner.
 * 
 */
final class AnimationFrameRunnable implements Runnable {
	private AutoSyncScreen activity;

	AnimationFrameRunnable(AutoSyncScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// One animation tick: shows the next frame of the sync animation.
		activity.advanceAnimationFrame();
	}
}
