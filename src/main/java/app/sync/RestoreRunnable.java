/*
 * A Runnable that calls AutoSyncScreen.runPendingAction for the screen it was built with.
 */
package app.sync;

final class RestoreRunnable implements Runnable
{
    private AutoSyncScreen screen;

    RestoreRunnable(AutoSyncScreen screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void run()
    {
        AutoSyncScreen.runPendingAction(screen);
    }

}
