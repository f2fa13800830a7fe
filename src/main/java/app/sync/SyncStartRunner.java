package app.sync;

/**
 * Runnable to start sync process.
 *
 */
final class SyncStartRunner implements Runnable {
    /**
     * Owning auth result handler.
     */
    private AuthResultHandler owner;

    /**
     * Constructor to initialize instance and target activity.
     *
     * @param owner reference of auth result handler.
     */
    SyncStartRunner(AuthResultHandler owner) {
        this.owner = owner;
    }

    /**
     * Perform sync process.
     */
	@Override
	public final void run() {
		// owner.activity is read at run time, so this uses whatever activity the handler holds
		// when the runnable executes.
		owner.activity.performSync();
	}
}
