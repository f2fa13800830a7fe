// Stand-in for Google Play services' SMS retriever client (Google Play services is not on this device).
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starting the retriever succeeds at once; no SMS is ever retrieved on this device, so the code is
 * entered by hand.
 */
public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
