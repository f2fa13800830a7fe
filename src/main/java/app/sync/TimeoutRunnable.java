/*
 * The auth waiting timeout as a Runnable: run calls onTimeOut on the strategy given at
 * construction, so anything that runs Runnables can fire the timeout.
 */
package app.sync;

import com.cylevan.o3sis.ScreenAuthWaiting;

/**
 * The ScreenAuthWaiting class's timeout runnable
 */
public final class TimeoutRunnable implements Runnable
{
    private ScreenAuthWaiting.CodeAuthWaitingScreenHandlerStrategy strategy;

    public TimeoutRunnable(ScreenAuthWaiting.CodeAuthWaitingScreenHandlerStrategy strategy)
    {
        super();

        this.strategy = strategy;
    }

    @Override
    public final void run()
    {
        strategy.onTimeOut();
    }
}
