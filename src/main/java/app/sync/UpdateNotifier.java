/*
 * Holds the app's update state machine as a singleton and routes requests through the current
 * state. The constructor builds the three states and picks the starting one from the stored
 * mandatory and optional version codes, each compared against 12. Requests may run an update check
 * first and then delegate to state. updateState hands new version codes to the current state,
 * which may call setState to switch. initialize must run before getInstance, which otherwise
 * throws.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class UpdateNotifier {
	private static UpdateNotifier instance;
	private static final String TAG = UpdateNotifier.class.getName();
	/**
	 * Local broadcast sent on every state change; the action is this class's name plus
	 * ".ACTION_APPLICATION_STATE_UPDATED".
	 */
	public static final String ACTION_STATE_UPDATED = TAG + ".ACTION_APPLICATION_STATE_UPDATED";
	
	/**
	 * Also serves as the Context for the broadcast manager, the update store and promptUpdate.
	 */
	public final EncodingChecker config;
	public ApplicationStateTemplate state;
	
	final ActiveState activeState;
	final MandatoryUpdateState mandatoryState;
	final OptionalUpdateState optionalState;

	/**
	 * The update check runs only when checkUpdate is true and the "AutoUpdate" config flag is on;
	 * the current state handles the request either way.
	 */
	public final SsoResponse executeAuthenticationFlow(boolean checkUpdate) {
		AppLogger.writeTrace("LifeCycleManager.executeAuthenticationFlow: checkUpdate= "+checkUpdate);
		performUpdateCheck(checkUpdate);
		return state.executeAuthenticationFlow(config);
	}
	/**
	 * Unlike executeAuthenticationFlow, this checks for updates whenever "AutoUpdate" is on.
	 */
	public final SsoResponse getRemoteSettings() {
		if (AppConfig.getBoolean("AutoUpdate", false)) {
			AppLogger.writeTrace("Upgrade check is enabled. Checking for changes");
			new UpdateChecker(config).checkForUpdate();
		}else{
			AppLogger.writeTrace("Upgrade check is disabled.");
		}
		return state.retrieveRemoteSettings(config);
	}
	
	/**
	 * Only SecurityException is caught and turned into false; other exceptions from the tracker's
	 * setup, such as a NumberFormatException from config parsing, propagate.
	 */
	public static boolean initStatistics(Context context){
		try{
			AppLogger.writeTrace("Initializing PCBStatistics");
			AnalyticsTracker.initialize(context);
			AppLogger.writeTrace("PCBStatistics initialized");
			return true;
		}catch(SecurityException e){
			AppLogger.writeTrace("Failed to initialize PCBStatistics. Permission might have been denied");
			return false;
		}
	}
	/**
	 * getInstance creates the tracker on demand before sending; only a SecurityException is
	 * swallowed.
	 */
	public static void forceSendStatistics(BaseActivity activity){
		try{
			AnalyticsTracker.getInstance(activity).forceSend();
		}catch(SecurityException e){
			AppLogger.writeTrace("Failed to force send statistics. Permission might have been denied");
		}
	}
	public final void performUpdateCheck(boolean checkUpdate){
		boolean autoUpdate = AppConfig.getBoolean("AutoUpdate", false);
		if (checkUpdate && autoUpdate) {
			AppLogger.writeTrace("LifeCycleManager.performUpdateCheck:Upgrade check is enabled. Checking for changes");
			new UpdateChecker(config).checkForUpdate();
		}else{
			AppLogger.writeTrace("LifeCycleManager.performUpdateCheck:Upgrade check is not required.");
		}
	}
		
	public final void updateState(int mandatoryVersion, int optionalVersion){
		// Locks this manager, the same lock setState holds while replacing the state.
		synchronized (this) {
			// promptUpdate may call setState on this manager while the lock is held; Java monitors
			// are reentrant, so this does not deadlock.
			state.promptUpdate(config, mandatoryVersion, optionalVersion);
		}
	}
	
	public final boolean isMandatoryUpdate(){
		synchronized (this) {
			return state.isMandatoryUpdateRequired();
		}
		
	}
	
	public final boolean isOptionalUpdate(){
		synchronized (this) {
			return state.isUpgradeRequired();
		}
	}
	
	/**
	 * The broadcast is sent while the lock on this manager is still held.
	 */
	final void setState(ApplicationStateTemplate state) {
		synchronized (this) {
			this.state = state;
			LocalBroadcastManager.getInstance(config).sendBroadcast(new Intent(ACTION_STATE_UPDATED));
		}	
	}
	
	/**
	 * Static synchronized methods lock the class object, not the instance lock that guards state.
	 */
	public static synchronized UpdateNotifier getInstance() {
		if (instance == null)
			throw new IllegalStateException("LifeCycleManager not yet initialized");
		return instance;
	}
	
	public static synchronized void initialize(EncodingChecker context) {
		if (instance == null){
			AppLogger.writeTrace("LifeCycleManager initialized");
			instance = new UpdateNotifier(context);
		}
	}
	
	
	private UpdateNotifier(EncodingChecker app) {
		config = app;
		mandatoryState = new MandatoryUpdateState(this);
		activeState = new ActiveState(this);
		optionalState = new OptionalUpdateState(this);
		
		int mandatoryVersion = UpdateStore.getInstance().getMandatoryUpdateVersionCode(config);
		int optionalVersion = UpdateStore.getInstance().getOptionalUpdateVersionCode(config);
		// Mandatory takes precedence: codes 13 and 20 both exceed 12, yet the start state is
		// mandatoryState.
		if (mandatoryVersion > 12) {
			AppLogger.writeTrace("Mandatory update detected. Initializing state to mandatory updated");
			state = mandatoryState;
		} else if (optionalVersion > 12) {
			AppLogger.writeTrace("Optional update detected. Initializing state to optional update");
			state = optionalState;
		} else {
			AppLogger.writeTrace("No update required. Initializing state to active state");
			state = activeState;
}
	}
}
