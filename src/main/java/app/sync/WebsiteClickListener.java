package app.sync;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the configured website in a browser.
 */
final class WebsiteClickListener implements View.OnClickListener {

    private MsisdnLoginActivity host;

    /**
     * Creates the listener for the given activity.
     */
    WebsiteClickListener(final MsisdnLoginActivity act) {
        this.host = act;
    }

    @Override
    public void onClick(final View v) {
        // The profile's "AllowGenericAction" value supplies the URL. The fixed fallback applies
        // when the profile has none.
        String websiteUrl = AppConfig.getProfileValue("AllowGenericAction",
                host.syncProfile, "http://www.vendor.example");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
        host.startActivity(myIntent);
    }
}
