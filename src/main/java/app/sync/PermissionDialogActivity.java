/*
 * Shows an alert with a message and two buttons, and reports the user's choice to SyncService as a
 * local ACTION_USER_DECISION broadcast. The texts are static, so setMessage, setPositiveText and
 * setNegativeText must be called before show launches the activity. respond broadcasts a given
 * decision. onPause always broadcasts false and dismisses the dialog, and any dismissal finishes
 * the activity.
 */
package app.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mtn.savemycontacts.R;

/**
 * Activity that shows a dialog with a message and positive/negative buttons.
 */
public class PermissionDialogActivity extends Activity implements DialogInterface.OnDismissListener {
	private PositiveClickListener positiveListener = new PositiveClickListener(this);
	private NegativeClickListener negativeListener = new NegativeClickListener(this);
	private AlertDialog dialog;
	/**
	 * Static and shared by every instance. A value stays until the next setter call and is used by
	 * whichever instance is created next.
	 */
	private static String message;
	private static String positiveText;
	private static String negativeText;

	static void respond(PermissionDialogActivity activity, boolean decision) {
		Intent intent = new Intent(SyncService.ACTION_USER_DECISION);
		intent.putExtra(SyncService.EXTRA_USER_DECISION, decision);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is inflated without a parent because the AlertDialog hosts it.
		View view = getLayoutInflater().inflate(R.layout.dialog_checkbox,
				null);
		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(message);

		dialog = (new AlertDialog.Builder(this))
				.setTitle(R.string.app_name)
				.setView(view)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.create();
		// Touching outside does not close the dialog, so only a button or a pause ends it.
		dialog.setCanceledOnTouchOutside(false);
		// Closing the dialog in any way finishes the activity, so the two never outlive each
		// other.
		dialog.setOnDismissListener(this);
		dialog.show();
		super.onCreate(savedInstanceState);
	}

	public static void setMessage(String message) {
		PermissionDialogActivity.message = message;
	}

	public static void setPositiveText(String positiveText) {
		PermissionDialogActivity.positiveText = positiveText;
	}

	public static void setNegativeText(String negativeText) {
		PermissionDialogActivity.negativeText = negativeText;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		finish();
	}
	
	public static void show(SyncService context) {
		Intent launchIntent = new Intent(context,
				PermissionDialogActivity.class);
		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		context.startActivity(launchIntent);
	}

	@Override
	protected void onPause() {
		// Leaving the screen for any reason sends a decline to SyncService.
		Intent intent = new Intent(SyncService.ACTION_USER_DECISION);
		intent.putExtra(SyncService.EXTRA_USER_DECISION, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		super.onPause();
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}
}
