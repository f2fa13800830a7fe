/*
 * Click handler that closes the TermsAndConditionsActivity it was built with by calling finish on
 * it.
 */
package app.sync;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
     private TermsAndConditionsActivity activity;

     CancelClickListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
     }

     public final void onClick(View view) {
        this.activity.finish();
     }
}
