/*
 * Keeps the in-memory table of sync profiles as a process-wide singleton and persists it through a
 * DefaultStorageHandler named "syncProfiles". initStorage reads the flattened preference entries
 * and unflattens them into the table. saveProfile puts one profile into the table, flattens the
 * whole table and rewrites the storage, and other changes stay in memory until then. The table
 * also stores the selected profile's name, which falls back to "Default". createEmptySyncProfile
 * and updateProfile add data store items for each enabled type, using AppConfig settings.
 */
package app.sync;

import android.content.Context;

import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.remotecusto.RCTokens;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.ProfileStorageHandler;
import com.cylevan.core.syncml.handler.StorageHandler;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of the ProfileStorageHandler interface.
 */
public final class ProfileManager implements ProfileStorageHandler {
	/**
	 * Maps each profile name to its SyncProfile, plus the "selectedSyncProfile" key to a name
	 * string.
	 */
	private Hashtable syncProfileList;
	private StorageHandler storageHandler = null;
	/**
	 * Created on the first getInstance call and kept for the process, so later calls ignore their
	 * context argument.
	 */
	private static ProfileManager instance;
	private Context context;

	/**
	 * Private constructor
	 */
	private ProfileManager(Context context) {
		this.context = context;
		initStorage();
	}

	/**
	 * Get singleton of profile storage
	 */
	public static ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager(context);
		}
		if (instance.syncProfileList == null) {
			instance.initStorage();
		}
		return instance;
	}

	private void initStorage() {
		// The handler must be a DefaultStorageHandler because of the cast below;
		// createEmptySyncProfile registers that class with the factory.
		storageHandler = StorageHandlerFactory.getStorageHandler("syncProfiles");
		storageHandler.open();
		((DefaultStorageHandler) storageHandler).context = context;
		// Reading needs the context that was assigned just above.
		Hashtable flattenedProfilesList = (Hashtable) storageHandler.readStorage();
		if (flattenedProfilesList != null) {
			syncProfileList = DefaultStorageHandler.unflattenProfiles(flattenedProfilesList);
		}
		// Leaves an empty table when the read returned null.
		if (syncProfileList == null) {
			syncProfileList = new Hashtable();
		}
		// Open and close do nothing in DefaultStorageHandler, so saveProfile can still write
		// after this.
		storageHandler.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#getSyncProfileList
	 * ()
	 */
	@Override
	public Hashtable getSyncProfileList() {
		return syncProfileList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#removeProfile
	 * (java.lang.String)
	 */
	@Override
	public void removeProfile(String profileName) {
		// Removal changes only memory; the stored entries keep the profile until the next
		// saveProfile rewrites the whole file.
		if (syncProfileList.get(profileName) == null) {
			return;
		}
		syncProfileList.remove(profileName);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#setSelectedProfile
	 * (java.lang.String)
	 */
	@Override
	public void setSelectedProfile(String profileName) {
		// Unknown names leave the selection unchanged, and a new selection is written only on the
		// next save.
		if (getProfile(profileName) != null) {
			syncProfileList.put("selectedSyncProfile",profileName);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#getSelectedProfile
	 * ()
	 */
	@Override
	public SyncProfile getSelectedProfile() {
		// With no selection stored yet, the profile named Default is the selected one.
		Object selected = syncProfileList.get("selectedSyncProfile");
		// For example, with no stored selection this returns getProfile("Default"), which is null
		// if no profile has that name.
		return getProfile(selected != null ? (String) selected : "Default");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#removeProfile
	 * (com.cylevan.core.syncml.datatypes.SyncProfile)
	 */
	@Override
	public void removeProfile(SyncProfile profile) {
		removeProfile(profile.getProfileName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#saveProfile(com
	 * .syncclient.core.syncml.datatypes.SyncProfile)
	 */
	@Override
	public void saveProfile(SyncProfile profile) {
		// A profile with the same name is replaced, and the whole table is rewritten, so earlier
		// in-memory removals and selection changes are persisted along with it.
		getSyncProfileList().put(profile.getProfileName(), profile);
		Hashtable flattenedProfileList = DefaultStorageHandler.flattenProfiles(getSyncProfileList()); 
		storageHandler.writeStorage(flattenedProfileList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#setSelectedProfile
	 * (com.cylevan.core.syncml.datatypes.SyncProfile)
	 */
	@Override
	public void setSelectedProfile(SyncProfile profile) {
		// Saving first puts the profile in the table, so the lookup in setSelectedProfile(String)
		// finds it even for a new profile; the selection itself reaches storage only on a later
		// save.
		saveProfile(profile);
		setSelectedProfile(profile.getProfileName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#getProfile(java
	 * .lang.String)
	 */
	@Override
	public SyncProfile getProfile(String profileName) {
		return (SyncProfile) getSyncProfileList().get(profileName);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#profileUpdateRequired
	 * (com.cylevan.core.syncml.datatypes.SyncProfile)
	 */
	@Override
	public boolean profileUpdateRequired(SyncProfile profile) {
		// Always reports that no update is needed.
		return false;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#updateProfile
	 * (com.cylevan.core.syncml.datatypes.SyncProfile)
	 */
	@Override
	public void updateProfile(SyncProfile profile) {
		// The profile must already have a non-null data store list, which is updated in place.
		Hashtable dsil = profile.getDataStoreItemList();
		Enumeration dsili = dsil.elements();

		/* add a default item for each of the data types 1, 2, 4 and 16 that is missing */
		boolean createType1 = true;
		boolean createType2 = true;
		boolean createType4 = true;
		boolean createType16 = true;
		while (dsili.hasMoreElements()) {
			DataStoreItem item = (DataStoreItem) dsili.nextElement();

			if (item.getDataType() == 1) {
				createType1 = false;
			} else if (item.getDataType() == 2) {
				createType2 = false;
			} else if (item.getDataType() == 4) {
				createType4 = false;
			} else if (item.getDataType() == 16) {
				createType16 = false;
			}
		}

		// Each missing type goes through addDefaultItem, which adds nothing for types that
		// AppConfig disables.
		if (createType1) {
			addDefaultItem(dsil, 1);
		}

		if (createType2) {
			addDefaultItem(dsil, 2);
		}

		if (createType4) {
			addDefaultItem(dsil, 4);
		}
		if (createType16) {
			addDefaultItem(dsil, 16);
		}
		
		profile.setDataStoreItemList(dsil);
		saveProfile(profile);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cylevan.core.syncml.handler.ProfileStorageHandler#createEmptySyncProfile
	 * (java.lang.String)
	 */
	@Override
	public SyncProfile createEmptySyncProfile(String profileName) {
		// Registers the implementation classes with the factories before the instances below are
		// created, including the storage class that initStorage casts to.
		StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
		DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);

		final RemoteCustoUpdater rcu = new RemoteCustoUpdater(context);
		rcu.loadRemoteCustomization();

		SyncProfile emptyProfile = SyncProfileFactory.newInstance();
		emptyProfile.setProfileName(profileName);

		String syncURL = AppConfig.getConfigString("BaseURL", null);
		String password = AppConfig.getCredential("Password", null, "");
		String login = AppConfig.getCredential("Login", null, "");

		emptyProfile.setSyncMLURL(syncURL);
		emptyProfile.setLogin(login);
		emptyProfile.setPassword(password);

		// Only types 1, 2 and 4 are added here, whereas updateProfile also adds type 16 when it is
		// missing.
		Hashtable dataStoreIemList = new Hashtable();
		addDefaultItem(dataStoreIemList, 1);
		addDefaultItem(dataStoreIemList, 2);
		addDefaultItem(dataStoreIemList, 4);

		emptyProfile.setDataStoreItemList(dataStoreIemList);

		return emptyProfile;
	}

	private static void addDefaultItem(final Hashtable dataStoreIemList, int dataType) {
		// A disabled type gets no item at all, rather than an inactive one.
		if (!AppConfig.isDatabaseEnabled(dataType)) {
			return;
		}

		final DataStoreItem dsi = DataStoreItemFactory.getDataStoreItem(dataType);
		boolean active = AppConfig.isDatabaseDefaultEnabled(dataType);
		String defaultKey = null;

		Integer idx = new Integer(dataType);
		String key = RCTokens.DATABASE_IDS.get(idx);
		// Types 1, 2 and 4 pass "appointments" as the default to getDatabaseServer; any other
		// type, such as 16, passes null.
		switch (dataType) {
		case 1:
		case 2:
		case 4:
			defaultKey = "appointments";
			break;

		default:
			break;
		}

		String serverDB = AppConfig.getDatabaseServer(key, defaultKey);

		dsi.setServerDB(serverDB);
		dsi.setActive(active);

		// Keyed by the item's own type as an Integer, the same key that unflattenProfiles uses.
		dataStoreIemList.put(new Integer(dsi.getDataType()), dsi);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cylevan.core.syncml.handler.ProfileStorageHandler#profileExists
	 * (java.lang.String)
	 */
	@Override
	public boolean profileExists(String profileName) {
		return (getProfile(profileName) != null);
	}



}
