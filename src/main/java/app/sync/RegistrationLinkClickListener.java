/*
 * Handles the registration link on the MSISDN login screen. With no network it shows a centred
 * no-connection toast and stops; otherwise it reads the AllowUserRegistration profile value for
 * the activity's sync profile, falling back to a fixed default URL, and opens it with an
 * ACTION_VIEW intent.
 */
package app.sync;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class RegistrationLinkClickListener implements View.OnClickListener {
    
    private MsisdnLoginActivity activity;
    
    RegistrationLinkClickListener(MsisdnLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) {
        if (!SsoPreferences.isNetworkAvailable(activity)) {
            Toast toast = Toast.makeText(activity, AppConfig.getResourceString(R.string.alert_no_connection), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        String link = AppConfig.getProfileValue("AllowUserRegistration", activity.syncProfile, "http://www.vendor.example");
        Intent registerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(registerIntent);
    }
}
