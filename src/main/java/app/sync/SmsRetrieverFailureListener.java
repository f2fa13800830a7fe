/*
 * A failure callback for an SMS retriever task tied to SsoSettingsClient; it writes a fixed trace
 * line, and the exception's details are not recorded.
 */
package app.sync;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

final class SmsRetrieverFailureListener implements OnFailureListener
{
    private SsoSettingsClient parent;

    SmsRetrieverFailureListener(SsoSettingsClient activity)
    {
        parent = activity;
    }

    @Override
    public final void onFailure(@NonNull Exception e)
    {
        AppLogger.writeTrace("sms retriever api: Failed");
    }

}
