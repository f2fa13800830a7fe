package app.sync;

import com.cylevan.o3sis.ScreenAuthWaiting;

/**
 * Posted by the code strategy of ScreenAuthWaiting: when its time is up, the screen's current
 * strategy shows the timeout message and the "request again" link.
 */
public final class TimeoutNotifier implements Runnable
{
    private ScreenAuthWaiting screen;

    public TimeoutNotifier(ScreenAuthWaiting screen)
    {
        super();

        this.screen = screen;
    }

    @Override
    public final void run()
    {
        if (!screen.isFinishing())
        {
            ScreenAuthWaiting.getStrategy(screen).onTimeOut();
        }
    }
}
