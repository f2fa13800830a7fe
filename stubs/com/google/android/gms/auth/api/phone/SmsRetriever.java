// Stand-in for Google Play services' SMS retriever entry point (Google Play services is not on this device).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
