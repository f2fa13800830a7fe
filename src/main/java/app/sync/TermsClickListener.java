/*
 * Click listener that opens the terms and conditions link. With no network it shows a short
 * centred toast and stops; otherwise it reads the "TermsAndConditions" value for the profile
 * through AppConfig and hands it to a view intent.
 */
package app.sync;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.SyncProfile;

final class TermsClickListener implements View.OnClickListener{
    private TermsAndConditionsActivity activity;
    private SyncProfile profile;
    TermsClickListener(TermsAndConditionsActivity termsActivity, SyncProfile profile){
        this.activity = termsActivity;
        this.profile = profile;
    }

    @Override
    public final void onClick(View view) {
        if (!SsoPreferences.isNetworkAvailable(activity)) {
            Toast zAlertToast = Toast.makeText(
                    activity,
                    AppConfig.getResourceString(R.string.alert_no_connection),
                    Toast.LENGTH_SHORT);
            zAlertToast.setGravity(Gravity.CENTER, 0, 0);
            zAlertToast.show();
            return;
        }
        // ACTION_VIEW lets the system choose an app able to open the parsed URI, and the intent is
        // started from the activity given to the constructor.
        Intent zViewUrlIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(AppConfig.getProfileValue(
                        "TermsAndConditions",
                        profile,
                        "")));
        activity.startActivity(zViewUrlIntent);
    }
}
