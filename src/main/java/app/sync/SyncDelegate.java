package app.sync;

import android.content.Context;

import com.cylevan.core.models.SyncConfiguration;

/**
 * The app supplies these hooks: the authentication, settings and seamless-auth requests, applying a
 * configuration, and update prompting. All three requests return an SsoResponse built for the given
 * application.
 */
public interface SyncDelegate {
	
	/***
	 * Create a {@link SsoResponse} object for the given application
	 * @param application application context
	 * @return the computed {@link SsoResponse} object
	 */
	SsoResponse executeAuthenticationFlow(EncodingChecker application);
	
	/***
	 * Create a {@link SsoResponse} object for the given application
	 * @param application application context
	 * @return the computed {@link SsoResponse} object
	 */
	SsoResponse retrieveRemoteSettings(EncodingChecker application);
	
	/***
	 * Create a {@link SsoResponse} object for the given application
	 * @param application application context
	 * @return the computed {@link SsoResponse} object
	 */
	SsoResponse executeSeamlessAuthFlow(EncodingChecker application);
	
	/**
	 * Apply the given sync configuration to the {@link SyncContext} object
	 * @param context the {@link SyncContext}
	 * @param conf the provided {@link SyncConfiguration}
	 */
	public void applySyncConfiguration(SyncContext context, SyncConfiguration conf) ;
	
	/**
	 * Return true if a mandatory update is required
	 * @return true if a mandatory update is required
	 */
	boolean isMandatoryUpdateRequired();
	
	/**
	 * Show an update prompt according to mandatory and optional versions
	 * @param context application context
	 * @param mandatoryVersion integer value corresponding to the new mandatory version
	 * @param optionalVersion integer value corresponding to the new optional version
	 */
	public void promptUpdate(Context context, int mandatoryVersion, int optionalVersion);

	/**
	 * return true if an upgrade is required
	 * @return true if an upgrade is required
	 */
	public boolean isUpgradeRequired();
	
}
