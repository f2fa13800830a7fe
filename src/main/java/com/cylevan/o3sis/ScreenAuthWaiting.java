/*
 * Runs the waiting screen shown while a phone-number authentication is in progress, picking one of
 * three strategy objects from the launching intent's action. The chosen strategy fills in the
 * layout and starts either a progress timer or a delayed timeout notifier. It also acts as both
 * click listener and HTTP callback for the server check started by executeAuthenticationFlow,
 * whose result codes come back through httpDone. A receiver registered in onResume and
 * unregistered in onPause turns an in-app SMS-read broadcast into a message for
 * AuthWaitingHandler. AccountActivationCallback reports account activation results and carries
 * static helpers that read visible calendars, stored calendar selections and an event content hash
 * from the calendar provider.
 */
package com.cylevan.o3sis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sync.AccountInfo;
import app.sync.AndroidAppointmentDB;
import app.sync.AuthWaitingHandler;
import app.sync.AuthWaitingTimer;
import app.sync.BaseActivity;
import app.sync.CalendarContractSchema;
import app.sync.FinishDialogClickListener;
import app.sync.HttpCallback;
import app.sync.MsisdnLoginActivity;
import app.sync.AppConfig;
import app.sync.ServerCheckTask;
import app.sync.SsoPreferences;
import app.sync.TimeoutNotifier;
import app.sync.TimeoutRunnable;
import app.sync.AppLogger;

public class ScreenAuthWaiting extends BaseActivity {
	

	/**
	 * Shared by every flow: executeAuthenticationFlow creates it lazily and reuses it, both
	 * httpDone methods dismiss it, and onPause dismisses it and sets it to null so the next flow
	 * builds a fresh dialog.
	 */
	private ProgressDialog progressDialog = null;
	private ProgressBar progressBar = null;
	/**
	 * Holds the AuthWaitingTimer started by the imsi and seamless strategies; onDestroy cancels
	 * it.
	 */
	private CountDownTimer timer;
	/**
	 * Together with timeoutTask, assigned only by the code strategy's onAuthenticationSuccess;
	 * onPause removes the pending task when both are set.
	 */
	private Handler handler;
	private TimeoutRunnable timeoutTask;
	private TextView tryAgainView;
	private TextView authMessageView;
	/**
	 * Built with the activity, so the same instance is registered in onResume and unregistered in
	 * onPause.
	 */
	private SmsReadReceiver smsReceiver = new SmsReadReceiver();
	private AuthWaitingScreenHandlerStrategy strategy;
	private AuthWaitingHandler messageHandler = new AuthWaitingHandler(this);

	public static final String SMS_READ_ACTION = "com.cylevan.o3sis.handler.read_sms";

	private static final String ACTION_IMSI_AUTH = "com.cylevan.o3sis.ScreenAuthWaiting.ACTION_IMSI_AUTH";
	/**
	 * Matched with equals in onCreate and onNewIntent, so a launching intent's action must equal
	 * this exact concatenation, which has no separator between its two parts.
	 */
	private static final String ACTION_CODE_AUTH = "com.cylevan.o3sis.ScreenAuthWaiting"+"ACTION_CODE_AUTH";

	/**
	 * Static accessors like these give code outside this class access to the private progress bar
	 * and strategy.
	 */
	public static ProgressBar getProgressBar(ScreenAuthWaiting waiting) {
		return waiting.progressBar;
	}

	/**
	 * Looks the bar up again, empties it and hides its container, reversing what the timer
	 * strategies show in startTimerForRetry.
	 */
	public static void resetProgressBar(ScreenAuthWaiting waiting) {
		waiting.progressBar = (ProgressBar)waiting.findViewById(R.id.progressBarLoading);
		waiting.progressBar.setProgress(0);
		((LinearLayout)waiting.findViewById(R.id.layoutProgressBar)).setVisibility(View.GONE);
	}

	public static AuthWaitingScreenHandlerStrategy getStrategy(ScreenAuthWaiting waiting) {
		return waiting.strategy;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already false while the base class's onCreate
		// runs.
		mShouldKillActivityOnError = false;

		super.onCreate(savedInstanceState);
		progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
		AppLogger.writeTrace("ScreenAuthWaiting.onCreate");
		tryAgainView = (TextView)findViewById(R.id.btnTryAgain);
		setContentView(R.layout.screen_waiting);
		// Seamless is the fallback when the action matches neither constant; a null action also
		// lands here, because equals is called on the constant.
		strategy = new SeamlessAuthWaitingScreenHandlerStrategy();
		if(ACTION_IMSI_AUTH.equals(getIntent().getAction())){
			AppLogger.writeTrace("ScreenAuthWaiting.onCreate waiting screen launched for handling header auth");
			strategy = new ImsiAuthWaitingScreenHandlerStrategy();
		}
		else if(ACTION_CODE_AUTH.equals(getIntent().getAction())){
			AppLogger.writeTrace("ScreenAuthWaiting.onCreate waiting screen launched for handling code auth");
			strategy = new CodeAuthWaitingScreenHandlerStrategy();
		}
		setTitle(AppConfig.getResourceString(R.string.account));

		
		// initialize screen elements 
		strategy.initLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.writeTrace("ScreenAuthWaiting.onPause");

		// The dialog is dropped rather than kept, so a resumed screen shows no stale progress
		// dialog.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(handler!=null && timeoutTask!=null){
			handler.removeCallbacks(timeoutTask);
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver isn't currently
		// registered; it is caught and logged so the pause still completes.
		try{
			unregisterReceiver(smsReceiver);
		}catch (IllegalArgumentException e) {
			AppLogger.writeTrace("ScreenAuthWaiting:Exception caught while unregistering receiver"+e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.writeTrace("ScreenAuthWaiting.onResume");
		// All three strategies return true here, so the receiver is registered on every resume.
		if(strategy.shouldRegisterForSmsReader()){
			IntentFilter filter = new IntentFilter(SMS_READ_ACTION);
			registerAppOnlyReceiver(this, smsReceiver, filter);
		}
	}

	/**
	 * Registers a receiver that takes only the app's own broadcasts: not exported from API 33, and
	 * before that only from senders holding the app's signature permission.
	 */
	public static void registerAppOnlyReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below API 33 the permission form is used; with a null scheduler handler, onReceive
			// runs on the main thread.
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		AppLogger.writeTrace("ScreenAuthWaiting.onDestroy");
		if(timer!=null){
			timer.cancel();
		}
	}

	@Override
	public void onBackPressed(){
		AppLogger.writeTrace("ScreenAuthWaiting.onBackPressed");
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
		// do not restart screen if it is running
		Intent i = new Intent(this,ScreenMain.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLogger.writeTrace("ScreenAuthWaiting: onNewIntent");
		// Picks the strategy with the same rule as onCreate, so a new intent can switch mode
		// without recreating the activity.
		strategy = new SeamlessAuthWaitingScreenHandlerStrategy();
		if(ACTION_IMSI_AUTH.equals(intent.getAction())){
			strategy = new ImsiAuthWaitingScreenHandlerStrategy();
		}
		else if(ACTION_CODE_AUTH.equals(intent.getAction())){
			strategy = new CodeAuthWaitingScreenHandlerStrategy();
		}	
		strategy.initLayout();
		strategy.startTimerForRetry();
		// Clears the timeout state left by onTimeOut: the retry link and timeout message are
		// hidden, and then the strategy hides its own extra layout.
		tryAgainView = (TextView)findViewById(R.id.btnTryAgain);
		tryAgainView.setVisibility(View.GONE);
		((TextView)findViewById(R.id.txtTimeoutMessage)).setVisibility(View.GONE);
		strategy.hideAdditionalLayout();
		strategy.startTimerForRetry();
	}


	/**
	 * Inner receiver bound to the enclosing activity; it reads nothing from the broadcast and only
	 * signals its arrival.
	 */
	public final class SmsReadReceiver extends BroadcastReceiver {
		private ScreenAuthWaiting owner;
		
		public SmsReadReceiver() {
			super();
			this.owner = ScreenAuthWaiting.this;
		}

		@Override
		public final void onReceive(Context ctx, Intent intent) {
			// The what-code -1 is the only information passed on; AuthWaitingHandler decides what
			// it means.
			this.owner.messageHandler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Base for the three modes. Subclasses supply resource ids, the timer style and layout tweaks,
	 * while the base fills the shared views, dispatches HTTP results, builds the timeout view and
	 * handles the phone-number link. The private constructor lets only classes nested in this
	 * activity extend it.
	 */
	public abstract class AuthWaitingScreenHandlerStrategy implements  View.OnClickListener, HttpCallback {

		private AuthWaitingScreenHandlerStrategy(){
		}

		protected abstract int getDescriptionTextId();

		protected abstract void updateLayout();

		protected abstract int getLabelForTvRetry();

		protected abstract void startTimerForRetry();

		protected abstract void hideAdditionalLayout();

		protected abstract boolean shouldRegisterForSmsReader();

		protected abstract int getTimeOutMessageId();

		protected abstract int getMsisdnInfoMessageId();
		
		/**
		 * Only the code strategy overrides this; for imsi and seamless a successful check does
		 * nothing on this screen.
		 */
		protected void onAuthenticationSuccess(){
			// override in sub class
		}
		
		/**
		 * Default failure feedback: a centred long toast. The code strategy falls back to it only
		 * after requesting a code.
		 */
		protected void onAuthenticationFailed(){
			Toast toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.sync_result_auth_failed_try_again), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// override in sub class
		}

		/***
		 * Responsible for updating the layout of a Screen
		 */
		private void initLayout(){
			// updateLayout runs first so that the code strategy's entry panel is visible before
			// the timer starts and the texts are set.
			updateLayout();
			startTimerForRetry();
			// set description text id
			authMessageView = (TextView)findViewById(R.id.txtAuthMessage);
			// Reads the activity's strategy field rather than this object; onCreate and
			// onNewIntent assign the field before calling initLayout, so both refer to the same
			// strategy.
			authMessageView.setText(AppConfig.getResourceString(getStrategy(ScreenAuthWaiting.this).getDescriptionTextId()));
			// set underlined msisdn info text view
			TextView tvMsisdnInfo = (TextView)findViewById(R.id.txtMsidnInfo);
			// The full number from SsoPreferences is put into the mode's format string, and the
			// result is wrapped in <u> and rendered with Html.fromHtml so it shows as an
			// underlined link; clicks go to onClick.
			tvMsisdnInfo.setText(Html.fromHtml("<u>"+String.format( AppConfig.getResourceString(getMsisdnInfoMessageId()),SsoPreferences.getFullMsisdn(ScreenAuthWaiting.this) )+"</u>"));
			tvMsisdnInfo.setOnClickListener(this);
			// At this point tryAgainView refers to the message view; onTimeOut looks up the retry
			// view again before using it.
			tryAgainView =(TextView) findViewById(R.id.txtAuthMessage);
		}
		
		@Override
		public void httpDone(int requestCode, String resultCode, int errorCode) {
			AppLogger.writeTrace("ScreenAuthWaiting.AuthWaitingScreenHandlerStrategy.httpDonenetwork call finished with exception code: "+resultCode);
			// Dismissed but not set to null, so the next flow reuses the same dialog.
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			// The stored auth code is cleared before any result is handled, so a code typed for
			// verify is used for one request only.
			SsoPreferences.saveAuthCode(ScreenAuthWaiting.this, "");
			Toast toast;
			if(resultCode!=null){
				// The result string is parsed as an int: -2 gives a connection-error toast, -1 and
				// unknown codes give a general-error toast, 0 and 1 call the success and failure
				// hooks, and 1000 is passed to handleAuthenticationRequired. For example, "1"
				// after a verify with the code strategy shows the code-failed toast.
				switch (Integer.parseInt(resultCode)) {
				case -2: 
					toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.alert_connection_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case -1:
					toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.sync_result_general_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case 0:
					onAuthenticationSuccess();
					break;
				case 1:
					onAuthenticationFailed();
					break;
				case 1000:
					handleAuthenticationRequired();
					break;	
				default:
					toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.sync_result_general_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				return;
			}
			// A null resultCode also ends with the general-error toast.
			toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.sync_result_general_error), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		/**
		 * Called as soon as a timeout is recieved while authentication
		 */
		public void onTimeOut(){
			// change views
			tryAgainView = (TextView)findViewById(R.id.btnTryAgain);
			// The timeout text and retry label come from the subclass, and registering this
			// strategy as listener sends retry clicks to the subclass's onClick.
			TextView tvTimeOutMessage = (TextView)findViewById(R.id.txtTimeoutMessage);
			tvTimeOutMessage.setText(AppConfig.getResourceString(getTimeOutMessageId()));
			tvTimeOutMessage.setVisibility(View.VISIBLE);
			String label = "<u>"+AppConfig.getResourceString(getLabelForTvRetry())+"</u>" ;
			tryAgainView.setText(Html.fromHtml(label));
			tryAgainView.setVisibility(View.VISIBLE);
			tryAgainView.setOnClickListener(this);
		}

		
		@Override
		public void onClick(View view) {
			// Choosing a different number clears the saved login, opens MsisdnLoginActivity and
			// finishes this screen. Subclasses call this first and then check their own ids.
			if(view.getId()==R.id.txtMsidnInfo){
				SsoPreferences.resetLoginInformation(ScreenAuthWaiting.this);
				Intent intentGetMsisdn = new Intent( ScreenAuthWaiting.this, MsisdnLoginActivity.class);
				startActivity(intentGetMsisdn);
				finish();
			}	
		}
	}

	/**
	 * Header-based mode: no extra layout, a 30-step progress timer, and a retry that restarts the
	 * check without clearing the stored auth code.
	 */
	private final class ImsiAuthWaitingScreenHandlerStrategy extends AuthWaitingScreenHandlerStrategy{

		@Override
		protected void updateLayout() {
		}
		@Override
		protected int getDescriptionTextId() {
			return R.string.account_imsi_auth_header_message;
		}

		@Override
		protected void hideAdditionalLayout() {
			findViewById(R.id.layoutEnterAuthenticationCode).setVisibility(View.GONE);
		}
		@Override
		protected int getLabelForTvRetry() {
			return R.string.btn_request_auth_again_imsi;
		}

		@Override
		protected void startTimerForRetry() {
			((LinearLayout)findViewById(R.id.layoutProgressBar)).setVisibility(View.VISIBLE);
			progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
			progressBar.setProgress(0);
			// The bar starts empty with a maximum of 30.
			progressBar.setMax(30);
			timer = new AuthWaitingTimer(ScreenAuthWaiting.this).start();
		}

		@Override
		protected boolean shouldRegisterForSmsReader() {
			return true;
		}
		@Override
		protected int getTimeOutMessageId() {
			return R.string.account_auth_timeout_message_imsi;
		}
		@Override
		protected int getMsisdnInfoMessageId() {
			return R.string.account_imsi_auth_info_message;
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			if(view.getId()== R.id.btnTryAgain){
				startAuthenticationFlow(this);
			}
		}

	}
	/**
	 * Same as the imsi mode except for its texts and for clearing the stored auth code before a
	 * retry.
	 */
	private final class SeamlessAuthWaitingScreenHandlerStrategy extends AuthWaitingScreenHandlerStrategy{

		@Override
		protected void updateLayout() {

		}

		@Override
		protected int getDescriptionTextId() {
			return R.string.account_auth_message;
		}

		@Override
		protected void hideAdditionalLayout() {
			findViewById(R.id.layoutEnterAuthenticationCode).setVisibility(View.GONE);
		}

		@Override
		protected int getLabelForTvRetry() {
			return R.string.btn_request_auth_again_seamless;
		}

		@Override
		protected void startTimerForRetry() {
			((LinearLayout)findViewById(R.id.layoutProgressBar)).setVisibility(View.VISIBLE);
			progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
			progressBar.setProgress(0);
			progressBar.setMax(30);
			timer = new AuthWaitingTimer(ScreenAuthWaiting.this).start();
		}

		@Override
		protected boolean shouldRegisterForSmsReader() {
			return true;
		}

		@Override
		protected int getTimeOutMessageId() {
			return R.string.account_auth_timeout_message_seamless;
		}

		@Override
		protected int getMsisdnInfoMessageId() {
			return R.string.account_auth_msisdn_info_message;
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			if(view.getId()== R.id.btnTryAgain){
				SsoPreferences.saveAuthCode(ScreenAuthWaiting.this, "");
				startAuthenticationFlow(this);
			}
		}
	}

	/**
	 * Code mode: the user can ask for a code again or type one into the entry panel and verify it.
	 */
	public final class CodeAuthWaitingScreenHandlerStrategy extends AuthWaitingScreenHandlerStrategy{
		
		private EditText editCode;
		private Button btnVerify;
		/**
		 * True after a code request and false after a verify; the success and failure hooks branch
		 * on it.
		 */
		private boolean isRequestCode = true;
		
		/**
		 * Looks views up with findViewById, so it must be built after setContentView; onCreate
		 * creates strategies only after the layout is set.
		 */
		CodeAuthWaitingScreenHandlerStrategy(){
			editCode = (EditText)findViewById(R.id.editCode);
			btnVerify =(Button)findViewById(R.id.btnVerfiy);
			btnVerify.setOnClickListener(this);
		}
		@Override
		protected void updateLayout() {
			((LinearLayout)findViewById(R.id.layoutEnterAuthenticationCode)).setVisibility(View.VISIBLE);
		}

		@Override
		protected int getDescriptionTextId() {
			return R.string.account_auth_code_message;
		}

		@Override
		protected void hideAdditionalLayout() {
		}

		@Override
		protected int getLabelForTvRetry() {
			return R.string.btn_request_auth_again_code;
		}

		@Override
		protected void startTimerForRetry() {
			// This mode has no progress bar; TimeoutNotifier runs after 30000 ms (30 s) on a
			// Handler bound to the calling thread's looper.
			new Handler().postDelayed(new TimeoutNotifier(ScreenAuthWaiting.this), 30000L);
		}
		
		@Override
		protected void onAuthenticationSuccess(){
			AppLogger.writeTrace( "ScreenAuthWaiting.AuthWaitingScreenHandlerStrategy authenticationrequest was successful");
			// Only a successful code request schedules a timeout; the handler and task are stored
			// in the activity so onPause can remove them. A successful verify only logs.
			if(isRequestCode){
				handler = new Handler();
				timeoutTask = new TimeoutRunnable(this);
				handler.postDelayed(timeoutTask, 30000L);
			}
		}
		
		@Override
		protected void onAuthenticationFailed(){
			AppLogger.writeTrace( "ScreenAuthWaiting.AuthWaitingScreenHandlerStrategy authenticationrequest failed");
			// After a verify, the failure names the code; after a request, the base toast is
			// shown.
			if(!isRequestCode){
				Toast toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.alert_code_authentication_failed), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				super.onAuthenticationFailed();
			}
		}

		@Override
		protected boolean shouldRegisterForSmsReader() {
			return true;
		}

		@Override
		protected int getTimeOutMessageId() {
			return R.string.account_auth_timeout_message_code;
		}

		@Override
		protected int getMsisdnInfoMessageId() {
			return R.string.account_auth_msisdn_info_message;
		}
		
		private boolean isCodeValid(){
			// Only checks that the trimmed text is non-empty: "   " is rejected with a toast,
			// while " 1234 " passes and is saved as "1234".
			boolean isValid = !editCode.getText().toString().trim().isEmpty();
			if(!isValid){
				AppLogger.writeTrace( "ScreenAuthWaiting.AuthWaitingScreenHandlerStrategy invalid code");
				Toast toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.alert_invalid_code), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
			}
			return isValid;
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			switch (view.getId()) {
			case R.id.btnTryAgain:
				// The flag is set before the flow starts so that httpDone's hooks see the request
				// that was actually sent.
				isRequestCode = true;
				// trigger auth flow without code
				SsoPreferences.saveAuthCode(ScreenAuthWaiting.this, "");
				startAuthenticationFlow(this);
				break;
			case R.id.btnVerfiy:
				// Marked as a verify before validation, so even a rejected entry leaves the next
				// failure showing the code-specific toast.
				isRequestCode = false;
				if(isCodeValid()){
						SsoPreferences.saveAuthCode(
								ScreenAuthWaiting.this,
								editCode.getText().toString().trim());
						startAuthenticationFlow(this);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Passes the strategy itself as the HTTP callback, so its httpDone receives the result.
	 */
	protected final void startAuthenticationFlow(AuthWaitingScreenHandlerStrategy responseHandler){
		executeAuthenticationFlow(responseHandler, AppConfig.getResourceString(R.string.account_authenticating));
	}

	/**
	 * With no network it shows a short toast and returns before any dialog appears. Otherwise the
	 * dialog is shown, non-cancelable, with the given message, and a ServerCheckTask reports back
	 * to httpHandler.
	 */
	public final void executeAuthenticationFlow(final HttpCallback httpHandler, String message){
		AppLogger.writeTrace( "ScreenAuthWaiting.AuthWaitingScreenHandlerStrategy.executeAuthenticationFlow:performing authentication");
		// Ensure network connectivity
		if(!SsoPreferences.isNetworkAvailable(ScreenAuthWaiting.this)){
			Toast toast = Toast.makeText(ScreenAuthWaiting.this, AppConfig.getResourceString(R.string.alert_no_connection), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		// Show Progress bar

		if(progressDialog == null){
			progressDialog = new ProgressDialog(ScreenAuthWaiting.this);
			progressDialog.setTitle(AppConfig.getResourceString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.setMessage(message);

		progressDialog.show();

		new ServerCheckTask(false, httpHandler).execute();

	}

	/**
	 * Callback for account activation; the public constructor's byte argument is not used and only
	 * delegates to the private one.
	 */
	public final class AccountActivationCallback implements HttpCallback {

		public final ScreenAuthWaiting screen = ScreenAuthWaiting.this;

		private AccountActivationCallback() {
		}

		public AccountActivationCallback(byte b) {
			this();
		}

		@Override
		public final void httpDone(int requestCode, String resultCode, int errorCode) {
			// Dismissed only while showing, because the dialog may already have been closed or
			// dropped in onPause.
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			AppLogger.writeTrace("Account activation finished with response code " + resultCode);
			// The activation-required flag is cleared before the code is read, whatever the
			// outcome.
			SsoPreferences.setAuthRequiredForActivation(ScreenAuthWaiting.this, false);
			int code;
			// 1000 hands over to handleAuthenticationRequired with no dialog; otherwise 0 reports
			// success and every other code reports failure, in a non-cancelable dialog whose OK
			// goes to FinishDialogClickListener.
			if((code = Integer.parseInt(resultCode)) == 1000){
				handleAuthenticationRequired();
				return;
			}
			String message = code == 0 ? AppConfig.getResourceString(R.string.account_activation_successfull)
					: AppConfig.getResourceString(R.string.account_activation_failed);
			AlertDialog dialog = new AlertDialog.Builder(ScreenAuthWaiting.this).setMessage(message)
					.setPositiveButton(AppConfig.getResourceString(R.string.btn_ok), new FinishDialogClickListener(this)).create();
			dialog.setCancelable(false);
			showAlertDialog(dialog);
		}

		/**
		 * Keeps the ids of visible calendars that the stored selection doesn't switch off. For
		 * example, with stored "3#false;5#true" and calendars 3, 5 and 7, the result is 5 and 7,
		 * since 7 has no entry.
		 */
		public static ArrayList getSelectedCalendarIds(Context context, ContentResolver resolver) {
			List calendars = queryCalendars(resolver);
			HashMap selection = loadCalendarSelection(context);
			ArrayList ids = new ArrayList<>();
			for(AccountInfo info : (List<AccountInfo>) calendars){
				if(isCalendarSelected(selection, info.label)){
					ids.add(info.label);
				}
			}
			return ids;
		}

		/**
		 * Columns are read by their position in the projection: label holds the id, url the
		 * display name, token the owner account, and enabled is true for access levels above
		 * respond, such as contributor or owner.
		 */
		public static ArrayList queryCalendars(ContentResolver resolver) {
			ArrayList calendars = new ArrayList<>();
			String[] projection = {AndroidAppointmentDB.getColumns().idColumn, AndroidAppointmentDB.getColumns().displayNameColumn,
					AndroidAppointmentDB.getColumns().ownerAccountColumn, AndroidAppointmentDB.getColumns().accessLevelColumn};
			String selection = AndroidAppointmentDB.getColumns().visibleColumn + "=?";
			String[] selectionArgs = {"1"};
			Cursor cursor = resolver.query(AndroidAppointmentDB.getColumns().calendarsUri, projection, selection, selectionArgs, null);
			if(cursor.getCount() > 0){
				while(cursor.moveToNext()){
					AccountInfo info = new AccountInfo();
					info.label = cursor.getString(0);
					info.url = cursor.getString(1);
					info.token = cursor.getString(2);
					info.enabled = cursor.getInt(3) > CalendarContract.Calendars.CAL_ACCESS_RESPOND;
					calendars.add(info);
				}
			}
			cursor.close();
			return calendars;
		}

		public static boolean hasCalendars(ContentResolver resolver) {
			String selection = AndroidAppointmentDB.getColumns().visibleColumn + "=?";
			String[] selectionArgs = {"1"};
			// A null projection is enough here, since only the row count matters; a null cursor
			// counts as no calendars.
			Cursor cursor = resolver.query(AndroidAppointmentDB.getColumns().calendarsUri, null, selection, selectionArgs, null);
			boolean found = false;
			if(cursor != null){
				found = cursor.getCount() > 0;
				cursor.close();
			}
			return found;
		}

		/**
		 * Parses the stored string into id to Boolean: "3#false;5#true" gives {3=false, 5=true}.
		 * Boolean.valueOf is true only for "true" in any case, so any other flag text reads as
		 * false.
		 */
		public static HashMap loadCalendarSelection(Context context) {
			HashMap selection = new HashMap<>();
			String stored = context.getSharedPreferences("selectedCalendarStorageNew", Context.MODE_PRIVATE)
					.getString("selectedCalendar", null);
			if(stored != null){
				// entries are "id#flag" separated by ";"
				String[] entries = StringUtil.split(stored, ";", 0);
				for(String entry : entries){
					String[] parts = StringUtil.split(entry, "#", 0);
					selection.put(parts[0], Boolean.valueOf(parts[1]));
				}
			}
			return selection;
		}

		/**
		 * Builds a change fingerprint for one event by joining every event column with each
		 * reminder's columns and hashing the text, so any edit to those values, or a different
		 * reminder order, changes the result.
		 */
		public static int getEventHash(String eventId, ContentResolver resolver) {
			CalendarContractSchema db = AndroidAppointmentDB.getColumns();
			String[] reminderProjection = {db.eventIdColumn, db.minutesColumn, db.methodColumn};
			// The deleted column is queried only when the schema defines one, which keeps the
			// query valid on providers without it.
			String[] eventProjection = db.deletedColumn == null
					? new String[]{db.idColumn, db.titleColumn, db.eventLocationColumn, db.descriptionColumn, db.dtStartColumn,
					db.dtEndColumn, db.allDayColumn, db.rruleColumn, db.eventTimezoneColumn, db.durationColumn, db.eventStatusColumn,
					db.calendarIdColumn}
					: new String[]{db.idColumn, db.titleColumn, db.eventLocationColumn, db.descriptionColumn, db.dtStartColumn,
					db.dtEndColumn, db.allDayColumn, db.rruleColumn, db.eventTimezoneColumn, db.durationColumn, db.eventStatusColumn,
					db.calendarIdColumn, db.deletedColumn};
			String reminderSelection = db.eventIdColumn + " = ? ";
			String[] reminderArgs = {eventId};
			long startTime = System.currentTimeMillis();
			StringBuffer buffer = new StringBuffer();
			Cursor cursor = resolver.query(Uri.withAppendedPath(db.eventsUri, eventId), eventProjection, null, null, null);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				// deleted events are not hashed
				if(db.deletedColumn != null && cursor.getInt(cursor.getColumnIndex(db.deletedColumn)) > 0){
					cursor.close();
					return -1;
				}
				String[] columnNames = cursor.getColumnNames();
				for(int i = 0; i < columnNames.length; i++){
					String value;
					try{
						// Columns that getString can't read are taken as a blob and decoded with
						// the platform charset; a null value is appended as the text "null".
						value = cursor.getString(cursor.getColumnIndex(columnNames[i]));
					}catch (Exception e) {
						value = new String(cursor.getBlob(cursor.getColumnIndex(columnNames[i])));
					}
					buffer.append(value);
				}
				cursor.close();
				// Reminders are looked up by event id and appended row by row in cursor order.
				cursor = resolver.query(db.remindersUri, reminderProjection, reminderSelection, reminderArgs, null);
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					do{
						String[] reminderColumns = cursor.getColumnNames();
						for(int i = 0; i < reminderColumns.length; i++){
							buffer.append(cursor.getString(cursor.getColumnIndex(reminderColumns[i])));
						}
					}while(cursor.moveToNext());
				}
			}
			cursor.close();
			AppLogger.writeTrace("VCalFormat->getHash " + (System.currentTimeMillis() - startTime) + "ms");
			return buffer.toString().hashCode();
		}

		public static boolean isCalendarSelected(HashMap selection, String calendarId) {
			// A missing map or an id with no entry counts as selected; otherwise the stored flag
			// decides. For example, {3=false} gives false for "3" and true for "9".
			return selection == null || !selection.containsKey(calendarId) || selection.containsKey(calendarId) && (Boolean) selection.get(calendarId);
		}
	}

}
