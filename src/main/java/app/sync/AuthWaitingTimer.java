/*
 * Counts down 30 seconds in 1-second ticks for a ScreenAuthWaiting, moves its progress bar by
 * elapsed seconds, and on expiry calls the strategy's onTimeOut unless the screen is finishing.
 */
package app.sync;

import android.os.CountDownTimer;

import com.cylevan.o3sis.ScreenAuthWaiting;

/**
 * The ScreenAuthWaiting class's timer for timeout purposes
 */
public final class AuthWaitingTimer extends CountDownTimer
{
    private static final long TIMEOUT_MILLIS = (long) 30 * 1000;

    private ScreenAuthWaiting screen;

    public AuthWaitingTimer(ScreenAuthWaiting screen)
    {
        super(TIMEOUT_MILLIS, 1000);

        this.screen = screen;
    }

    @Override
    public final void onTick(long millisUntilFinished)
    {
        // Elapsed time, for example 30000 - 18000 = 12000 ms, which gives progress 12.
        int t = (int) (TIMEOUT_MILLIS - millisUntilFinished);

        ScreenAuthWaiting.getProgressBar(screen).setProgress(t / 1000);
    }

    @Override
    public final void onFinish()
    {
        if (!screen.isFinishing())
        {
            ScreenAuthWaiting.getStrategy(screen).onTimeOut();
        }

        ScreenAuthWaiting.resetProgressBar(screen);
    }
}
