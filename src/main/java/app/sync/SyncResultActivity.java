/*
 * Shows the outcome of a finished sync. It finishes the shared sync context, reads the message,
 * status, result image and refresh and manual flags from the launching intent, and for status 0 or
 * 13 adds one line each for contacts and appointments that changed. buildSummaryLine finds a store
 * with findItemByType and returns text only if that store took part in the last sync with a
 * nonzero change total. addStatLine shows a non-null line and records that a change happened,
 * which decides whether the stats area is hidden. Try Again replaces Details only for manual syncs
 * with auto retry configured and status 4 or 5.
 */
package app.sync;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SyncResultActivity extends BaseActivity {

	/**
	 * Extra keys are prefixed with the fully qualified class name so they do not clash with other
	 * extras.
	 */
	public static final String EXTRA_TEXT_TO_DISPLAY = SyncResultActivity.class
			.getName() + ".EXTRA_TEXT_TO_DISPLAY";
	public static final String EXTRA_SYNC_STATUS = SyncResultActivity.class
			.getName() + ".EXTRA_SYNC_STATUS";

	/**
	 * Refresh flag and options are filled in onCreate from the intent; both stay package-visible.
	 */
	boolean refreshRequested;
	HashMap<Integer, Boolean> refreshOptions;
	private boolean manualSync;
	private boolean hadChanges;
	private SyncProfile selectedProfile;
	/**
	 * Retry intervals from configuration, where element 0 is read as the retry count; set to null
	 * if reading them threw.
	 */
	int[] retryInfo;

	@Override
	public void onCreate(Bundle saved) {
		paused = false;
		super.onCreate(saved);
		AppLogger.writeTrace("SWITCHING TO SYNC RESULT SCREEN");
		this.setContentView(R.layout.screen_sync_result);

		// Created on demand so finishSync below never runs on a null instance.
		if (SyncContext.instance == null) {
			SyncContext.instance = new SyncContext();
		}

		SyncContext.instance.finishSync(this);

		selectedProfile = ProfileManager.getInstance(this).getSelectedProfile();
		// Without a selected profile the layout is shown but no view is filled or wired.
		if (selectedProfile != null) {
			// Update info
			LinearLayout statsView = (LinearLayout) this
					.findViewById(R.id.statsLayout);
			ImageView resultImageView = (ImageView) this
					.findViewById(R.id.SyncResult);
			TextView txtSyncInfo = (TextView) this
					.findViewById(R.id.txtSyncInfo);
			String dataMessage = "";

			// Falls back to an empty message when the activity was started without extras.
			if (this.getIntent() != null && this.getIntent().getExtras() != null) {
				dataMessage = this.getIntent().getExtras()
						.getString(EXTRA_TEXT_TO_DISPLAY);
			}

			txtSyncInfo.setText(dataMessage);

			// Buttons
			RetryClickListener retryClickListener = new RetryClickListener(this);

			// All three buttons share one listener bound to this activity.
			Button btnOK = (Button) findViewById(R.id.btnOK);
			btnOK.setOnClickListener(retryClickListener);

			Button btnDetails = (Button) findViewById(R.id.btn_details);
			btnDetails.setOnClickListener(retryClickListener);

			Button btnTryAgain = (Button) findViewById(R.id.btn_try_again);
			btnTryAgain.setOnClickListener(retryClickListener);

			boolean showRetryButton = false;

			// A missing status key reads as 0, which takes the changes branch below.
			int syncStatus = this.getIntent().getExtras()
					.getInt(EXTRA_SYNC_STATUS);

			resultImageView.setImageResource(this.getIntent().getExtras()
					.getInt("syncResultImageId"));

			refreshRequested = this.getIntent().getExtras()
					.getBoolean("screenendofsync_refresh", false);
			// Unchecked cast; getSerializable gives null when the extra is absent.
			refreshOptions = (HashMap) this.getIntent().getExtras()
					.getSerializable("screenendofsync_refresh_options");
			manualSync = this.getIntent().getExtras()
					.getBoolean("screenendofsync_is_manual", false);

			// Starts false; addStatLine sets it to true for each non-null line, so it ends true if
			// any database reported changes.
			hadChanges = false;

			AppLogger.writeTrace("weHadAtLeastOneChange=" + hadChanges);
			AppLogger.writeTrace("syncStatus=" + syncStatus);

			// Only statuses 0 and 13 get per-database lines; any other status hides the whole
			// stats area.
			if (syncStatus == 0
					|| syncStatus == 13) {
				// Type 1 is paired with the contacts string and type 2 with the appointments
				// string.
				if (AppConfig.isDatabaseEnabled(1)) {
					addStatLine(
							statsView,
							buildSummaryLine(1,
									R.string.sync_result_contacts_updated));
				}
				if (AppConfig.isDatabaseEnabled(2)) {
					addStatLine(
							statsView,
							buildSummaryLine(2,
									R.string.sync_result_appointments_updated));
				}

				AppLogger.writeTrace("weHadAtLeastOneChange=" + hadChanges);
				// With no lines added the empty stats area is hidden, and the message becomes the
				// up-to-date text only when the global sync status is also 0.
				if (!hadChanges) {
					LinearLayout statLayoutParent = (LinearLayout) this
							.findViewById(R.id.statsLayoutParent);
					statLayoutParent.setVisibility(View.GONE);
					if (AutoSyncScreen.getSyncStatus() == 0) {
						txtSyncInfo.setText(AppConfig
								.getResourceString(R.string.sync_result_data_uptodate));
					}
				}
			} else {
				AppLogger.writeTrace("syncStatus=" + syncStatus);
				LinearLayout statLayoutParent = (LinearLayout) this
						.findViewById(R.id.statsLayoutParent);
				statLayoutParent.setVisibility(View.GONE);
			}

			// Show the whole content
			if (AppLogger.tracingEnabled) {
				// Built only when tracing is on: one line per store with its client database and
				// change total, e.g. 2 adds and 1 update give 3.
				final StringBuffer summary = new StringBuffer();
				summary.append("SUMMARY  ");

				java.util.Enumeration dataStoreList = selectedProfile
						.getDataStoreItemList().elements();
				while (dataStoreList.hasMoreElements()) {
					int total = 0;

					final DataStoreItem dataStoreItem = (DataStoreItem) dataStoreList
							.nextElement();
					// Stores left out of the last sync keep total 0 but are still listed.
					if (dataStoreItem.isIncludedInLastSync()) {
						total = dataStoreItem.getM_AddClient()
								+ dataStoreItem.getM_AddServer()
								+ dataStoreItem.getM_DelClient()
								+ dataStoreItem.getM_DelServer()
								+ dataStoreItem.getM_UpdClient()
								+ dataStoreItem.getM_UpdServer();
					}
					summary.append("\n").append(dataStoreItem.getClientDB())
							.append(':').append(total);
				}

				// Performance logging is switched on just for this call, so the summary is written
				// whatever the flag was, and the flag is left false afterwards.
				SyncCallback.performanceLogging = true;
				SyncCallback.logPerformance(summary.toString());
				SyncCallback.performanceLogging = false;
			}

			// Auto retry stays off unless the SyncAutoRetry setting is present and true.
			boolean autoRetryEnabled = AppConfig.getBoolean("SyncAutoRetry",
					false);
			if (autoRetryEnabled) {
				// Need to get retry count
				try {
					// Any RuntimeException here, such as an empty intervals array, drops the retry
					// data and keeps Details visible.
					retryInfo = AppConfig.getAutoRetryIntervals(selectedProfile);
					final int num = retryInfo[0];
					// Example: a manual sync with num 2 and status 4 shows Try Again; an automatic
					// sync never does.
					if (manualSync && num > 0) {
						if ((syncStatus == 5)
								|| (syncStatus == 4)) {
							showRetryButton = true;
						}
					}
				} catch (final RuntimeException re) {
					retryInfo = null;
					showRetryButton = false;
				}
			}

			// Exactly one of Details and Try Again is visible.
			if (showRetryButton) {
				btnDetails.setVisibility(View.GONE);
				btnTryAgain.setVisibility(View.VISIBLE);
			} else {
				btnDetails.setVisibility(View.VISIBLE);
				btnTryAgain.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Add an information line to give information to the user about the
	 * synchronization of a database
	 * 
	 * @param statsLayout
	 *            The actual layout of the screen, in order to update the GUI
	 * @param statText
	 *            The messages to be put on the newly created entity
	 */
	private void addStatLine(LinearLayout statsLayout, String statText) {
		if (statText != null) {
			// Any non-null line marks the sync as having changes, which keeps the stats area
			// visible in onCreate.
			hadChanges = true;
			TextView txtStat = new TextView(this);
			txtStat.setText(statText);
			txtStat.setPadding(5, 5, 5, 5);
			txtStat.setTextSize(17.0F);
			txtStat.setGravity(Gravity.CENTER);
			txtStat.setTextColor(this.getResources().getColor(
					R.color.color_text_default));
			statsLayout.addView(txtStat);
		}
	}

	/**
	 * Used to build the general status information that can be used for example
	 * in "your contact has been synchronized"
	 * 
	 * @param dataType
	 *            Used to identify if it is a contact synchronization or an
	 *            appointment synchronization
	 * @param strId
	 *            The resource to be used to display the general information
	 * @return the line to display, or null if nothing changed
	 */
	private String buildSummaryLine(int dataType, int strId) {
		String line = null;

		// The profile must hold a store of dataType; otherwise findItemByType returns null and the
		// next line throws NullPointerException.
		final DataStoreItem dsi = findItemByType(
				selectedProfile.getDataStoreItemList(), dataType);

		// Checks the store's own type, which equals dataType here because findItemByType matched
		// on it.
		if (AppConfig.isDatabaseEnabled(dsi.getDataType())) {
			AppLogger.writeTrace("database:" + strId);

			AppLogger.writeTrace("AC" + dsi.getM_AddClient());
			AppLogger.writeTrace("AS" + dsi.getM_AddServer());
			AppLogger.writeTrace("UC" + dsi.getM_UpdClient());
			AppLogger.writeTrace("US" + dsi.getM_UpdServer());
			AppLogger.writeTrace("DC" + dsi.getM_DelClient());
			AppLogger.writeTrace("DS" + dsi.getM_DelServer());
			// The failure counters FC and FS are only logged; they do not count toward the total
			// below.
			AppLogger.writeTrace("FC" + dsi.getM_FailClient());
			AppLogger.writeTrace("FS" + dsi.getM_FailServer());

			AppLogger.writeTrace("dsi.isIncludedInLastSync()="
					+ dsi.isIncludedInLastSync());

			if (dsi.isIncludedInLastSync()) {
				// Example: 0 adds, deletes and updates with 3 failures gives total 0, so null is
				// returned and no line is shown.
				final int total = dsi.getM_AddClient() + dsi.getM_AddServer()
						+ dsi.getM_DelClient() + dsi.getM_DelServer()
						+ dsi.getM_UpdClient() + dsi.getM_UpdServer();
				if (total > 0) {
					line = AppConfig.getResourceString(strId);
				}
			}
		}
		return line;
	}

	/**
	 * Used to get the associated DataStoreItem to the type of data synchronized
	 * (contact, appointments)
	 * 
	 * @param dsiList
	 *            The list of data store items of the profile
	 * @param dataType
	 *            (contact, appointments)
	 * @return the matching item, or null
	 */
	private static DataStoreItem findItemByType(Hashtable dsiList, int dataType) {

		// Linear scan over the table's values; Hashtable order is unspecified, so with several
		// stores of one type any one of them may be returned.
		java.util.Enumeration dataStoreList = dsiList.elements();

		DataStoreItem dsi = null;
		while (dataStoreList.hasMoreElements()) {
			dsi = (DataStoreItem) dataStoreList.nextElement();

			if (dsi.getDataType() == dataType) {
				return dsi;
			}
		}
		return null;
	}
}
