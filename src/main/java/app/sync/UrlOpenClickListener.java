package app.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cylevan.o3sis.ScreenMain;

/**
 * Dialog button handler that clears the screen's update dialog, dismisses the dialog and opens the
 * stored URL with an ACTION_VIEW intent in a new task.
 */
public final class UrlOpenClickListener implements DialogInterface.OnClickListener {

	private ScreenMain screen;
	private String url;
	
	public UrlOpenClickListener(ScreenMain screen, String url) {
		this.screen = screen;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ScreenMain.clearUpdateDialog(screen);        	
    	dialog.dismiss();
   		Intent intent = new Intent(Intent.ACTION_VIEW);
   		intent.setData(Uri.parse(url));
   		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   		screen.startActivity(intent);
        // The process ends right after startActivity returns, so nothing else in the app runs
        // after this click.
        System.exit(0);
    }
}
