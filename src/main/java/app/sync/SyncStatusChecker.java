/*
 * Tells whether the selected profile's store of type 1 (contacts) or type 2 (appointments) is
 * active. Both checks scan the profile's store table, stop at the first store of the requested
 * type and return its active flag. If no store of that type exists, the result is false. The HTTP
 * callback it implements does nothing.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.syncml.datatypes.DataStoreItem;

import java.util.Enumeration;

public final class SyncStatusChecker implements HttpCallback {

    private PimChangeService owner;

	SyncStatusChecker(PimChangeService owner) {
		this.owner = owner;
	}

	@Override
	public final void httpDone(int responseCode, String operation, int my_flags) {
	}

	public SyncStatusChecker() {
	}

	/**
	 * @param context
	 * 
	 * @return boolean true if a contacts data sync source is enabled for active
	 *         synchronisation
	 */
	public static boolean isContactsSyncActive(Context context) {
		boolean syncActive = false;
		boolean found = false;

		// Requires a selected profile; a null profile would make this chain throw.
		java.util.Enumeration dataStoreList = ProfileManager.getInstance(
				context).getSelectedProfile().getDataStoreItemList().elements();

		// The found flag ends the loop at the first type-1 store, so any later store of that type
		// is ignored.
		while (dataStoreList.hasMoreElements() && found == false) {
			final DataStoreItem dataStoreItem = (DataStoreItem) dataStoreList
					.nextElement();

			if (dataStoreItem.getDataType() == 1) {
				found = true;
				syncActive = dataStoreItem.isActive();
			}
		}
		return syncActive;
	}

	/**
	 * @param context
	 * @return boolean true if a calendar data sync source is enabled for
	 *         synchronisation
	 */
	public static boolean isAppointmentsSyncActive(Context context) {
		boolean syncActive = false;
		boolean found = false;
		java.util.Enumeration dataStoreList = ProfileManager.getInstance(
				context).getSelectedProfile().getDataStoreItemList().elements();

		// Same scan as for contacts, stopping at the first store of type 2.
		while (dataStoreList.hasMoreElements() && found == false) {
			final DataStoreItem dsi = (DataStoreItem) dataStoreList
					.nextElement();
			if (dsi.getDataType() == 2) {
				found = true;
				syncActive = dsi.isActive();
			}
		}
		return syncActive;
	}
}
