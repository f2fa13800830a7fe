/*
 * Login screen where the user enters a country code and phone number (MSISDN) to authenticate.
 * onCreate installs the core factory implementations, loads or creates the selected sync profile,
 * prefills the fields from stored preferences and sets up the optional links, analytics and drawer
 * locking. A login button click goes through the READ_PHONE_STATE permission flow, and login
 * validates the fields, stores the number, clears the old session and auth code, starts a
 * ServerCheckTask and shows a progress dialog. httpDone then closes the dialog and acts on the
 * numeric result: on success it finishes with RESULT_OK, first wiping local data if a different
 * MSISDN logged in before, and otherwise it shows an error dialog or toast.
 */
package app.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Hashtable;

public class MsisdnLoginActivity extends BaseActivity implements android.view.View.OnClickListener,
		DialogInterface.OnCancelListener, HttpCallback {

	EditText phoneNumberField;
	EditText countryCodeField;
	private TextView descriptionText;
	private TextView genericButton;
	private TextView registerButton;
	private boolean manualLogin;
	/**
	 * Package-private because RegistrationLinkClickListener reads it for the registration URL;
	 * onCreate makes it non-null, and httpDone may replace it with a recreated profile.
	 */
	SyncProfile syncProfile;
	/**
	 * Set by login and dismissed by httpDone and onCancel; the lifecycle callbacks also set it
	 * back to null, so a later httpDone skips the dismiss.
	 */
	ProgressDialog progressDialog = null;

	// Validates the entered number and starts the authentication
	static void login(MsisdnLoginActivity activity) {
		// fieldState only feeds the analytics event: 3 when both fields are blank after trimming,
		// 1 when both are filled, 2 when exactly one is, e.g. country code "44" with an empty
		// number gives 2.
		int countryCodeLength = activity.countryCodeField.getText().toString().trim().length();
		int phoneNumberLength = activity.phoneNumberField.getText().toString().trim().length();
		int fieldState = countryCodeLength == 0 && phoneNumberLength == 0 ? 3
				: countryCodeLength != 0 && phoneNumberLength != 0 ? 1 : 2;
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
		if (tracker.isEnable()) {
			Hashtable params = new Hashtable<>();
			params.put("1", new String[] { "State",
					fieldState == 3 ? "Fields-empty" : fieldState == 1 ? "Fields-filled" : "Fields-partially-filled" });
			tracker.recordAction("mobileapp/msisdnlogin/enter", tracker.actionPrefix + "mobileapp/msisdnlogin/enter",
					params, 0L);
		}

		// The network check comes after the analytics event, so attempts made while offline are
		// still recorded before the method stops.
		if (!SsoPreferences.isNetworkAvailable(activity)) {
			Toast toast = Toast.makeText(activity, AppConfig.getResourceString(R.string.alert_no_connection),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		if (activity.countryCodeField.getText().toString().trim().length() > 0
				&& activity.phoneNumberField.getText().toString().trim().length() > 0) {
			String phoneNumber = activity.phoneNumberField.getText().toString().trim();
			// With AreaCode0Removal on (the default), every leading zero is removed: "07123456789"
			// becomes "7123456789", and an all-zero entry becomes empty and fails the length check
			// below.
			if (AppConfig.getBoolean("AreaCode0Removal", true)) {
				// strip leading zeros of the area code
				while (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0') {
					phoneNumber = phoneNumber.substring(1);
				}
			}
			String countryCode = activity.countryCodeField.getText().toString().trim();
			// The stripped number must contain no '+' and have at least five characters; e.g.
			// "0123" becomes "123" and is rejected with the MSISDN error toast.
			if (phoneNumber.indexOf('+') == -1 && phoneNumber.length() >= 5) {
				SsoPreferences.saveMsisdn(activity, phoneNumber);
				SsoPreferences.saveCountryCode(activity, countryCode);
				// The SSO session ID and auth code are cleared before the check starts, so none
				// from an earlier login stays stored while the new number is checked.
				activity.syncProfile.setSSOSessionID(activity, "");
				SsoPreferences.saveAuthCode(activity, "");
				new ServerCheckTask(true, activity).execute();
				// The dialog is built after the task has started; its cancel listener is this
				// activity, whose onCancel only closes the dialog and does not touch the task.
				activity.progressDialog = new ProgressDialog(activity);
				activity.progressDialog.setTitle(AppConfig.getResourceString(R.string.please_wait));
				activity.progressDialog.setMessage(AppConfig.getResourceString(R.string.account_authenticating));
				activity.progressDialog.setIndeterminate(true);
				activity.progressDialog.setCancelable(true);
				activity.progressDialog.setOnCancelListener(activity);
				activity.progressDialog.setCanceledOnTouchOutside(false);
				activity.progressDialog.show();
				return;
			}
			Toast toast = Toast.makeText(activity, AppConfig.getResourceString(R.string.account_msisdn_error),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// Reached when either field is blank after trimming.
		Toast toast = Toast.makeText(activity, AppConfig.getResourceString(R.string.alert_empty_msisdn),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The MANUAL extra is copied into the inherited isManualLogin before super.onCreate, so
		// the flag is already set while the base onCreate runs; it also picks the drawer lock mode
		// and the analytics path below.
		manualLogin = getIntent().getBooleanExtra("MANUAL", false);
		isManualLogin = manualLogin;
		super.onCreate(icicle); 
		setContentView(R.layout.screen_login);
		setTitle(AppConfig.getResourceString(R.string.account));
		AppLogger.writeTrace("SWITCHING TO LOGIN SCREEN");
		if (isManualLogin) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// These static factory settings choose the implementations the core library creates, and
		// they are set before ProfileManager is used below.
		StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
		SimpleDateFormat.setImplementation(com.cylevan.core.mobile.util.SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
		DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);

		phoneNumberField = (EditText) findViewById(R.id.txtMSISDN);
		countryCodeField = (EditText) findViewById(R.id.txtCountryCode);
		descriptionText = (TextView) findViewById(R.id.txtDescription);

		phoneNumberField.setText(SsoPreferences.getMsisdn(this, null));

		// A missing selected profile is replaced by an empty one named Default and made the
		// selection, so syncProfile is non-null for the rest of the activity.
		syncProfile = ProfileManager.getInstance(this).getSelectedProfile();
		if (syncProfile == null) {
			syncProfile = ProfileManager.getInstance(this).createEmptySyncProfile("Default");
			ProfileManager.getInstance(this).setSelectedProfile(syncProfile);
		}

		((Button) findViewById(R.id.btnLogin)).setOnClickListener(this);
		genericButton = (TextView) findViewById(R.id.btnGeneric);
		registerButton = (TextView) findViewById(R.id.btnRegister);

		String description = AppConfig.getResourceString(R.string.account_msisdn_login_desc);

		// The description is trimmed in place; a null or blank string hides the view rather than
		// showing empty text.
		if (description != null && (description = description.trim()).length() != 0) {
			descriptionText.setText(description);
		} else {
			descriptionText.setVisibility(View.GONE);
		}

		String countryPrefix = SsoPreferences.getCountryCode(this, syncProfile);
		countryCodeField.setText(countryPrefix);

		// The stored MSISDN may carry the country prefix, which is stripped for display, e.g.
		// stored "441234567890" with prefix "44" shows "1234567890"; this replaces the text set
		// earlier from the same preference.
		String currentMsisdn = SsoPreferences.getMsisdn(this, new BooleanHolder());
		if (currentMsisdn != null && countryPrefix != null && currentMsisdn.startsWith(countryPrefix)) {
			currentMsisdn = currentMsisdn.substring(countryPrefix.length());
		}

		phoneNumberField.setText(currentMsisdn);

		// Editing the country code stays enabled unless TelephoneCountryCode is turned off.
		countryCodeField.setEnabled(AppConfig.getBoolean("TelephoneCountryCode", true));

		// Both optional links are hidden unless their flag is true (default false); when shown,
		// the label is wrapped in <u> and rendered with Html.fromHtml so it appears underlined.
		if (AppConfig.getBoolean("AllowUserRegistration", false)) {
			String label = "<u>" + AppConfig.getResourceString(R.string.btn_feature_user_registration) + "</u>";
			registerButton.setText(Html.fromHtml(label));
			registerButton.setOnClickListener(new RegistrationLinkClickListener(this));
		} else {
			registerButton.setVisibility(View.GONE);
		}

		if (AppConfig.getBoolean("AllowGenericAction", false)) {
			String label = "<u>" + AppConfig.getResourceString(R.string.btn_feature_generic_action) + "</u>";
			genericButton.setText(Html.fromHtml(label));
			genericButton.setOnClickListener(new WebsiteClickListener(this));
		} else {
			genericButton.setVisibility(View.GONE);
		}

		/**
		 * Tracking Analytics Event
		 */
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
		boolean manual = manualLogin;
		if (tracker.isEnable()) {
			String path;
			if (manual) {
				path = "mobileapp/msisdnlogin/open/user";
			} else {
				path = "mobileapp/msisdnlogin/open/auto";
			}
			tracker.recordAction(path, tracker.actionPrefix + path, null, 0L);
		}

		// The error-dialog actions only take effect when an MSISDN is stored;
		// showNonExistingUserDialog also returns early without one.
		String msisdn = SsoPreferences.getMsisdn(this, null);
		if (msisdn != null && !msisdn.isEmpty()){
			if ("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_AUTH_ERROR_DIALOG"
					.equals(this.getIntent().getAction())) {
				showNonExistingUserDialog();
			} else if ("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_GENERIC_AUTH_ERROR_DIALOG"
					.equals(this.getIntent().getAction())) {
				showGenericAuthErrorDialog(); 
			}
		}

		// Here a missing network only triggers a warning; login checks again before contacting the
		// server.
		if (!SsoPreferences.isNetworkAvailable(this)) {
			Toast toast = Toast.makeText(this, AppConfig.getResourceString(R.string.alert_no_connection),
					Toast.LENGTH_SHORT); 
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void httpDone(int id, String strResult, int statusCode) {

		// The dialog is closed first for every outcome; it may already be null if a lifecycle
		// callback cleared it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		AppLogger.writeTrace("ScreenRegistrationLogin: Authentication finished with response code: " + strResult);

		// strResult is parsed as an integer code: 0 is success, 10 an unknown user, 1000 a retry
		// after clearing the auth-required-for-create flag, 1 the generic auth dialog, -2 a
		// connection toast, and -1 or any other code the generic failure toast; a null result
		// shows a general error toast.
		if (strResult != null) {
			switch (Integer.parseInt(strResult)) {
				case 10:
					AppLogger.writeTrace("Authentication failed due to non-existant user");
					showNonExistingUserDialog();
					break;
				case 1000:
					SsoPreferences.setAuthRequiredForCreate(this, false);
					showRetryDialog(); 
					break;
				case 0:
					// remove user data when MSISDN has changed
					SharedPreferences prefs = getSharedPreferences("O3SISLauncherPrefs", MODE_PRIVATE);
					String storedMsisdn = prefs.getString("logged_in_user", null);
					String currentMsisdn = SsoPreferences.getMsisdn(MsisdnLoginActivity.this, null);
					// Data is wiped only when a previous user is stored and differs from the
					// current one; on a first login with no stored value everything is kept.
					if (storedMsisdn != null && !storedMsisdn.equals(currentMsisdn)) {
						SharedPreferences selectedCalendarsPreferences = getSharedPreferences("selectedCalendarStorageNew", MODE_PRIVATE);
						SharedPreferences.Editor calInfoEditor = selectedCalendarsPreferences.edit();
						calInfoEditor.clear();
						calInfoEditor.commit();
						SharedPreferences browseFileIndexPreferences = getSharedPreferences("O3SISLauncherPrefs", MODE_PRIVATE);
						SharedPreferences.Editor browseFileIndexEditor = browseFileIndexPreferences.edit();
						browseFileIndexEditor.clear();
						browseFileIndexEditor.commit();
						SharedPreferences stateSharedPreferences = getSharedPreferences("stateStorage", MODE_PRIVATE);
						SharedPreferences.Editor stateEditor = stateSharedPreferences.edit();
						stateEditor.clear();
						stateEditor.commit();
						SharedPreferences contactGroupSharedPreferences = getSharedPreferences("selectedGroupsStorage", MODE_PRIVATE);
						SharedPreferences.Editor settingsEditor = contactGroupSharedPreferences.edit();
						settingsEditor.clear();
						settingsEditor.commit();
						SharedPreferences idleTimeSharedPreferences = getSharedPreferences("idleTimeStorage", MODE_PRIVATE);
						SharedPreferences.Editor idleEdit = idleTimeSharedPreferences.edit();
						idleEdit.clear();
						idleEdit.commit();

						// keep the settings of the profile
						int messageBackup = syncProfile.getMessageBackup();
						int syncType = syncProfile.getSyncType();
						int backgroundSync = syncProfile.getBackgroundSync();
						int NDRFlag = syncProfile.getNDRFlag();
						String phoneAccount = syncProfile.getPhoneAccount();
						int maxObjSize = syncProfile.getMaxObjSize();

						// keep stored credentials
						String user = syncProfile.getLogin();
						String password = syncProfile.getPassword();

						// recreate the profile without the other stored data
						syncProfile = ProfileManager.getInstance(MsisdnLoginActivity.this).createEmptySyncProfile("Default");
						syncProfile.setLogin(user);
						syncProfile.setPassword(password);
						syncProfile.setMessageBackup(messageBackup);
						syncProfile.setSyncType(syncType);
						syncProfile.setBackgroundSync(backgroundSync);
						syncProfile.setNDRFlag(NDRFlag);
						if (phoneAccount != null) {
							syncProfile.setPhoneAccount(phoneAccount);
						}
						// setMaxObjSize takes a string here, so the int read earlier is converted
						// back.
						syncProfile.setMaxObjSize(Integer.toString(maxObjSize));
						ProfileManager.getInstance(MsisdnLoginActivity.this).saveProfile(syncProfile);

						// remove stored media states
						MediaStateStore.getInstance(MsisdnLoginActivity.this).revertMediaStates();
					}

					// After any wipe, hassub and the current MSISDN are stored so the next login
					// compares against this user; commit writes synchronously before finish closes
					// the screen.
					SharedPreferences.Editor ed = prefs.edit();
					ed.putBoolean("hassub", true);
					ed.putString("logged_in_user", currentMsisdn);
					ed.commit();

					setResult(Activity.RESULT_OK);
					finish();
					break;
				case 1:
					AppLogger.writeTrace("Authentication failed"); 
					showGenericAuthErrorDialog();
					break;
				case -1:
					Toast toast = Toast.makeText(MsisdnLoginActivity.this, AppConfig.getResourceString(R.string.auth_failed_generic), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case -2:
					toast = Toast.makeText(MsisdnLoginActivity.this, AppConfig.getResourceString(R.string.alert_connection_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					break;
				default:
					toast = Toast.makeText(MsisdnLoginActivity.this, AppConfig.getResourceString(R.string.auth_failed_generic), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			}
		} else {
			Toast toast = Toast.makeText(MsisdnLoginActivity.this, AppConfig.getResourceString(R.string.sync_result_general_error), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Shows nothing when no MSISDN is stored; otherwise the message uses the full MSISDN, offers
	 * re-login (negative) or create (positive), and touches outside do not close it.
	 */
	private void showNonExistingUserDialog() {
		String msisdn = SsoPreferences.getMsisdn(this, null);
		if (msisdn == null || msisdn.isEmpty()) {
			return;
		}

		msisdn = SsoPreferences.getFullMsisdn(MsisdnLoginActivity.this);
		String message = String.format(AppConfig.getResourceString(R.string.sync_result_auth_failed_user_nonexisting), msisdn);

		AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message)
						.setNegativeButton(AppConfig.getResourceString(R.string.btn_re_login), new ReLoginClickListener(this))
						.setPositiveButton(AppConfig.getResourceString(R.string.btn_create), new DialogConfirmListener(this))
						.create();
		dlg.setCanceledOnTouchOutside(false);
		showDialog(dlg);
	}

	private void showGenericAuthErrorDialog() {
		String message = AppConfig.getResourceString(R.string.sync_result_auth_failed_generic);

		AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(AppConfig.getResourceString(R.string.btn_ok), new DismissActionListener(this))
				.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * Only RESULT_OK from a started activity is passed on as this activity's result; other result
	 * codes leave its current result unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			setResult(resultCode);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onPause, onStop and onDestroy each dismiss and drop the dialog so it does not outlive
		// the visible activity; whichever runs first does the work and the later ones find null.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View view) {
		// The button does not call login directly: it runs the READ_PHONE_STATE permission request
		// with the rationale state from PermissionChecker and hands over a LoginPermissionHandler
		// to continue.
		if (view.getId() == R.id.btnLogin) {
			int rationaleRequired = PermissionChecker.getRationaleState(this, Manifest.permission.READ_PHONE_STATE);
			requestPermissionWithRationale(Manifest.permission.READ_PHONE_STATE, rationaleRequired, new LoginPermissionHandler(this));
		}
	}

}
