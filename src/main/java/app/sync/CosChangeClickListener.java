/*
 * Opens, on click, the URL stored under AllowCOSChange for the selected profile (or a fixed
 * default) with ACTION_VIEW, using request code 14 so the activity receives the result.
 */
package app.sync;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class CosChangeClickListener implements View.OnClickListener {

	private SettingsActivity activity;

	CosChangeClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		String link = AppConfig.getProfileValue("AllowCOSChange", ProfileManager.getInstance(activity).getSelectedProfile(), "http://www.vendor.example");
		Intent cosIntent = new Intent(Intent.ACTION_VIEW);
		cosIntent.setData(Uri.parse(link));
		activity.startActivityForResult(cosIntent, 14);
	}

}
