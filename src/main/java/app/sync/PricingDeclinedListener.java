package app.sync;

import android.content.DialogInterface;

/**
 * Negative button of the pricing dialog: records the declined billing decision and ends the sync
 * screen as cancelled.
 */
final class PricingDeclinedListener implements DialogInterface.OnClickListener
{
    private AutoSyncScreen activity;

    PricingDeclinedListener(AutoSyncScreen autoSyncScreen)
    {
        activity = autoSyncScreen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.getInstance(activity).recordBillingDecision(false);
        AutoSyncScreen.cancelSync(activity);
    }
}
