/*
 * Immutable value object that carries the options for one sync run: two flags, four int settings
 * and a progress listener. All seven fields are set once in the constructor and only read back
 * through the getters, so a new instance is needed to change any option.
 */
package com.cylevan.core.models;

import app.sync.AndroidSyncThread;

public final class SyncConfiguration {

	/**
	 * Fields are package-private as well as final, so classes in this package may read them
	 * directly instead of calling the getters.
	 */
	final boolean refreshSync;
	final boolean hasAlreadyLoadedSettings;
	final int type;
	final int typeOfTrigger;
	/**
	 * Held as an int rather than a boolean, and the constructor applies no range check to it or to
	 * the other int settings.
	 */
	final int isBigOperation;
	final int noOfAutoRetry;
	/**
	 * Stored exactly as passed, with no null check, so getFallback returns null if the caller gave
	 * null.
	 */
	final AndroidSyncThread.SyncProgressListener fallback;

	/**
	 * Construct a SyncConfiguration with the specified configuration
	 * parameters.
	 */
	public SyncConfiguration(boolean refreshSync,  boolean hasAlreadyLoadedSettings,
							 int type, int typeOfTrigger,  int isBigOperation,  int noOfAutoRetry,  AndroidSyncThread.SyncProgressListener fallback) {
		super();
		this.refreshSync = refreshSync;
		this.hasAlreadyLoadedSettings = hasAlreadyLoadedSettings;
		this.type = type;
		this.typeOfTrigger = typeOfTrigger;
		this.isBigOperation = isBigOperation;
		this.noOfAutoRetry = noOfAutoRetry;
		this.fallback = fallback;
	}

	/**
	 * @return the refreshSync
	 */
	public final boolean isRefreshSync() {
		return refreshSync;
	}

	/**
	 * @return the hasAlreadyLoadedSettings
	 */
	public final boolean isHasAlreadyLoadedSettings() {
		return hasAlreadyLoadedSettings;
	}

	/**
	 * @return the type
	 */
	public final int getType() {
		return type;
	}

	/**
	 * @return the typeOfTrigger
	 */
	public final int getTypeOfTrigger() {
		return typeOfTrigger;
	}

	/**
	 * @return the isBigOperation
	 */
	public final int getIsBigOperation() {
		return isBigOperation;
	}

	/**
	 * @return the noOfAutoRetry
	 */
	public final int getNoOfAutoRetry() {
		return noOfAutoRetry;
	}

	/**
	 * @return the fallback
	 */
	public final AndroidSyncThread.SyncProgressListener getFallback() {
		return fallback;
	}

}
