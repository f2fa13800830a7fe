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
        try
        {
            // Stop the timers
            if (screen.syncTimer != null)
            {
                screen.syncTimer.cancel();
                screen.timeoutTimer.cancel();

                screen.syncTimer.purge();
                screen.timeoutTimer.purge();

                AutoSyncScreen.releaseTimers(screen);

                AutoSyncScreen.onTimersStopped(screen);
            }

            AutoSyncScreen.resetAutoSyncState();
        }
        catch (Exception ignored)
        {}
        finally
        {
            screen.cancelAutoSync();
            screen.finish();
        }
    }

}
