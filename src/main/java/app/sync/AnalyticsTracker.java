/*
 * Lazily builds one process-wide statistics tracker from app configuration and the selected sync
 * profile, then turns app events into action paths. Each record method returns at once when
 * tracking is disabled. Otherwise it picks a path from its arguments and passes the bare path,
 * actionPrefix plus the path, an optional error table and 0L to the inherited recordAction.
 * initialize enables tracking only when the "Statistics" config flag is true, and getInstance
 * creates the tracker on first use when given a context.
 */
package app.sync;

import android.content.Context;

import com.ralvinix.statistics.WelrotecStatistics;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

public final class AnalyticsTracker extends WelrotecStatistics {
	/**
	 * Shared tracker; once set, initialize returns early, so later configuration changes are not
	 * picked up.
	 */
	private static AnalyticsTracker instance;
	public Context context;
	public String actionPrefix;
	
	private AnalyticsTracker(Context context, String authToken, String statURL, String prefix, int siteID, int maxBuffer, int maxConRetry, int dispatchInterval) {
		super(context, authToken, statURL, siteID, maxBuffer, maxConRetry, dispatchInterval);
		this.context = context;
		this.actionPrefix = prefix;
	}
	/**
	 * Numeric settings are read as strings and parsed with Integer.valueOf, so a non-numeric value
	 * throws NumberFormatException and leaves instance null. The endpoint URL is the selected
	 * profile's "Statistics" value, not a global config entry.
	 */
	public static void initialize(Context context){
		if (instance != null) return;
		SyncProfile selectedProfile = ProfileManager.getInstance(context).getSelectedProfile();
		String token = AppConfig.getConfigString("StatisticsAuthToken", "");
		String url = AppConfig.getProfileValue("Statistics", selectedProfile, "");
		int siteId = Integer.valueOf(AppConfig.getConfigString("StatisticsSiteID", "1"));
		int maxBuffer = Integer.valueOf(AppConfig.getConfigString("StatisticsMaxBuffer", "10"));
		int maxConRetry = Integer.valueOf(AppConfig.getConfigString("StatisticsMaxConnectionRetry", "3"));
		int dispatchInterval = Integer.valueOf(AppConfig.getConfigString("StatisticsDispatchInterval", "60"));
		String prefix = AppConfig.getConfigString("StatisticsActionURLPrefix", "").trim();
		// Ensures a trailing slash for joining: prefix "stats" becomes "stats/", giving
		// "stats/mobileapp/tnc/checked"; a prefix already ending in '/' is left as is.
		if (!prefix.endsWith("/")) prefix = prefix + "/";
		
		instance = new AnalyticsTracker(context, token, url, prefix, siteId, maxBuffer, maxConRetry, dispatchInterval);
		// The tracker is created even when the flag is off; the record methods then return early
		// through isEnable.
		if (AppConfig.getBoolean("Statistics", false)){
			instance.enable();
		}
	}
	
	/**
	 * Returns null when no tracker exists yet and context is null.
	 */
	public static AnalyticsTracker getInstance(Context context) {		
		if (instance == null && context != null ){
			initialize(context);
		}
		return instance;
	}
	/**
	 * Codes 1 to 5 map to roaming, nonroaming, auto, manual and remindme; any other code leaves
	 * action null and nothing is recorded.
	 */
	public final void recordSettingChange(int code){
		if (!isEnable()){ return;}
		String action = null;
		switch (code) {
			case 1:
				action = "mobileapp/settings/roaming";
				break;
			case 2:
				action = "mobileapp/settings/nonroaming";
				break;
			case 3:
				action = "mobileapp/settings/auto";
				break;
			case 4:
				action = "mobileapp/settings/manual";
				break;
			case 5:
				action = "mobileapp/settings/remindme";
				break;	
		}
		if (action != null)
		recordAction(action, actionPrefix + action, null, 0L);
	}
	
	public final void recordTermsChecked() {
		if (!isEnable()){ return;}
		String action = "mobileapp/tnc/checked";
		recordAction(action, actionPrefix + action, null, 0L);
	}

	/**
	 * The detail table has one entry keyed "1", labelled "HTTP Error" with value code:msg, so code
	 * 404 and msg "Not Found" give "404:Not Found". Types 1, 2 and 3 map to auto, remindme and
	 * user; every other type falls to the sas path.
	 */
	public final void recordSyncError(int type, int code, String msg) {
		if (!isEnable()){ return;}
		Hashtable<String, String[]> errorInfo = new Hashtable<String, String[]>();
		errorInfo.put("1", new String[] {"HTTP Error", code+ ":"+msg});
		String action = null;
		switch (type) {
			case 3: action = "mobileapp/sync/error/user"; break;
			case 1: action = "mobileapp/sync/error/auto"; break;
			case 2: action = "mobileapp/sync/error/remindme"; break;
			default: action = "mobileapp/sync/error/sas";
		}
		recordAction(action, actionPrefix + action, errorInfo, 0L);
			
	}
	
	public final void recordRestoreError(int code, String msg) {
		if (!isEnable()){ return;}
		Hashtable<String, String[]> errorInfo = new Hashtable<String, String[]>();
		errorInfo.put("1", new String[] {"HTTP Error", code+ ":"+msg});
		String action = "mobileapp/restore/error";
		recordAction(action, actionPrefix + action, errorInfo, 0L);
	}

	public final void recordRemindMeNotification() {
		if (!isEnable()){ return;}
		String action = "mobileapp/notification/remindme";
		recordAction(action, actionPrefix + action, null, 0L);
	}
	
	/**
	 * Type 1 is seamless auth and type 2 is sas; success chooses the execute path and failure the
	 * discard path.
	 */
	public final void recordBinaryAuthResult(int type, boolean success) {
		if (!isEnable()){ return;}
		String action = null;
		if (type == 1) {// seamless auth
			if (success){
				action = "mobileapp/sms/binary/seamlessauth/execute";
			}else {
				action = "mobileapp/sms/binary/seamlessauth/discard";
			}
		}else if (type == 2){ //sas
			if (success){
				action = "mobileapp/sms/binary/sas/execute";
			}else{
				action = "mobileapp/sms/binary/sas/discard";
			}
		}
		recordAction(action, actionPrefix + action, null, 0L);
	}
	
	public final void recordBillingDecision(boolean accepted) {
		if (!isEnable()){ return;}
		String action;
		if (accepted) {
			action = "mobileapp/billing/accept";
		} else {
			action = "mobileapp/billing/reject";
		}
		recordAction(action, actionPrefix + action, null, 0L);
	}
	
	/**
	 * Types 1 to 4 map to sid, httpheader, credentials and seamless; recordAuthSuccess and
	 * recordAuthFailure use the same mapping.
	 */
	public final void recordAuthStart(int type) {
		if (!isEnable()){ return;}
		String action = null;
		switch (type) {
			case 1: action = "mobileapp/auth/sid/start"; break;
			case 2: action = "mobileapp/auth/httpheader/start"; break;
			case 3: action = "mobileapp/auth/credentials/start"; break;
			case 4: action = "mobileapp/auth/seamless/start"; break;	
		}
		recordAction(action, actionPrefix + action, null, 0L);
	}
	
	public final void recordAuthSuccess(int type) {
		if (!isEnable()){ return;}
		String action = null;
		switch (type) {
			case 1: action = "mobileapp/auth/sid/success"; break;
			case 2: action = "mobileapp/auth/httpheader/success"; break;
			case 3: action = "mobileapp/auth/credentials/success"; break;
			case 4: action = "mobileapp/auth/seamless/success"; break;	
		}
		recordAction(action, actionPrefix + action, null, 0L);
	}

	
	/**
	 * httperror selects the key "1" entry labelled "HTTP Error", otherwise the key "2" entry
	 * labelled "Exception"; both carry code:msg.
	 */
	public final void recordAuthFailure(int type, boolean httperror, int code, String msg) {
		if (!isEnable()){ return;}
		Hashtable<String, String[]> errorInfo = new Hashtable<String, String[]>();
		if (httperror){
			errorInfo.put("1", new String[] {"HTTP Error", code+ ":"+msg});
		}else{
			errorInfo.put("2", new String[] {"Exception", code+ ":"+msg});
		}
		String action = null;
		switch (type) {
			case 1: action = "mobileapp/auth/sid/fail"; break;
			case 2: action = "mobileapp/auth/httpheader/fail"; break;
			case 3: action = "mobileapp/auth/credentials/fail"; break;
			case 4: action = "mobileapp/auth/seamless/fail"; break;	
		}
		recordAction(action, actionPrefix + action, errorInfo, 0L);
	}
}
