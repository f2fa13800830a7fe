/*
 * Stops an AutoSyncScreen's timers and resets the auto sync state, then shows the sync result and
 * closes the screen.
 */
package app.sync;

final class AutoSyncTask implements Runnable
{
    private AutoSyncScreen screen;

    AutoSyncTask(AutoSyncScreen screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void run()
    {
        // Exceptions are swallowed and the finally block still runs, so the result is shown and
        // the screen finishes even if a step throws.
        try
        {
            // Stop the timers
            if (screen.statusTimer != null)
            {
                screen.statusTimer.cancel();
                // animationTimer is cancelled only when statusTimer is non-null.
                screen.animationTimer.cancel();

                screen.statusTimer.purge();
                screen.animationTimer.purge();

                AutoSyncScreen.releaseTimers(screen);

                AutoSyncScreen.onTimersStopped(screen);
            }

            AutoSyncScreen.resetAutoSyncState();
        }
        catch (Exception ignored)
        {}
        finally
        {
            screen.showSyncResult();
            screen.finish();
        }
    }

}
