/*
 * Persists a flat map of string keys to string values in the Android SharedPreferences file named
 * after the storage name, and converts sync profiles to and from that flat form. flattenProfiles
 * turns a table of SyncProfile objects into keys such as "profileName.configKey" and
 * "profileName.DataStoreItem.<type>.<field>". unflattenProfiles parses those keys back into
 * DefaultSyncProfile and DataStoreItemImpl objects. readStorage and writeStorage need the context
 * field set first, while open, close and deleteStorage do nothing. The "selectedSyncProfile" entry
 * passes through both conversions unchanged.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.AbstractStorageHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Android preferences based storage handling.
 */
public class DefaultStorageHandler extends AbstractStorageHandler {
	/**
	 * Holds -1 until setName caches the hash of the storage name.
	 */
	private long nameHash;
	/**
	 * Must be assigned before readStorage or writeStorage is called, because both dereference it
	 * to open the preferences file.
	 */
	Context context;

	public DefaultStorageHandler () {
			nameHash = -1;
	}
	/**
	 * Set the name of the storage box to store the data and cache its hash.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
		// Hashes the name as returned by getName after the superclass has stored it.
		nameHash = getName().hashCode();
	}

	/**
	 * Nothing to release.
	 */
	@Override
	public synchronized void close() {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void deleteStorage() {
	}

	/**
	 * Nothing to open.
	 */
	@Override
	public void open() {

	}

	/**
	 * Read all entries of the preferences named by this storage.
	 */
	@Override
	public synchronized Object readStorage() {
		Hashtable stringMap = new Hashtable();

		// The context field must be set before this runs, as ProfileManager.initStorage does.
		SharedPreferences settings = context.getSharedPreferences(getName(), Context.MODE_PRIVATE);
		// getAll returns every entry in the file; an empty or missing file yields an empty map and
		// so an empty Hashtable.
		Map<String, ?> allEntries = settings.getAll();

		Set<String> endVal = allEntries.keySet();
		for (String key : endVal) {
			// Each value is cast to String, so a preference of any other type in this file throws
			// ClassCastException here.
			stringMap.put(key, (String) allEntries.get(key));
		}

		return stringMap;
	}

	@Override
	public synchronized void writeStorage(Object dataObject) {

		// The argument must be a Hashtable whose keys and values are Strings; a value of another
		// type fails the cast inside the loop.
		Hashtable stringMap = (Hashtable) dataObject;

		SharedPreferences settings = context.getSharedPreferences(getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first makes the file hold exactly the given entries, so keys that are absent
		// from the map, such as those of a removed profile, are deleted on commit.
		editor.clear();

		Enumeration keyEnum = stringMap.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			String value = (String) stringMap.get(key);
			editor.putString(key, value);
		}
		// commit writes the changes to disk before returning.
		editor.commit();

	}

	/**
	 * Flattens the profiles into entries keyed "profileName.configKey".
	 */
	public static Hashtable flattenProfiles(Hashtable syncProfileList) {

		// The selection entry and each profile's config values are copied as they are, and the
		// data store item fields are converted to strings.
		Hashtable flattenedHashtable = new Hashtable();

		Enumeration keyEnum = syncProfileList.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();

			// This entry holds a profile name rather than a SyncProfile, so it is copied without
			// flattening.
			if (key.equals("selectedSyncProfile")) {
				flattenedHashtable.put(key, syncProfileList.get(key));
			} else {
				SyncProfile profile = (SyncProfile) syncProfileList.get(key);
				if (profile != null) {
					flattenProfile(profile, flattenedHashtable);
				}
			}
		}
		return flattenedHashtable;
	}

	private static void flattenProfile(SyncProfile profile, Hashtable flattenedHashtable) {

		String profileName = profile.getProfileName();
		Hashtable configHashtable = profile.getConfig();

		Enumeration keyEnum = configHashtable.keys();
		while (keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			Object value = configHashtable.get(key);
			// For example, profile "Default" with config key "url" gives the key "Default.url".
			String k = (profileName + "." + key);
			if (value != null) {
				// The data store list gets no entry under its own key; instead its items are
				// expanded into one entry per field.
				if (!key.equals("dataStoreItemList")) {
					flattenedHashtable.put(k, value);
				} else {
					// Passing the profile rather than this config value means the items are read
					// through getDataStoreItemList.
					flattenDataStoreItems(profile, flattenedHashtable);
				}
			}
		}
	}

	private static void flattenDataStoreItems(SyncProfile profile, Hashtable flattenedHashtable) {
		Hashtable dsil = profile.getDataStoreItemList();
		Enumeration dsili = dsil.elements();

		while (dsili.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) dsili.nextElement();
			// For example, a type 2 item of profile "Default" gets the prefix
			// "Default.DataStoreItem.2.". unflattenProfiles splits on "." and reads segment 2 as
			// the type and segment 3 as the field.
			String k = profile.getProfileName() + ".DataStoreItem." + dsi.getDataType() + ".";
			// String fields are skipped when null because Hashtable.put throws on a null value;
			// numeric and boolean fields are always written as strings.
			if (dsi.getClientDB() != null) {
				flattenedHashtable.put(k + "ClientDB", dsi.getClientDB());
			}
			if (dsi.getLastAnchor() != null) {
				flattenedHashtable.put(k + "LastAnchor", dsi.getLastAnchor());
			}
			// This entry repeats the type already in the prefix; unflattenProfiles takes the type
			// from the prefix and has no branch for this field name.
			flattenedHashtable.put(k + "DataType", Integer.toString(dsi.getDataType()));
			flattenedHashtable.put(k + "LastSyncStatus", Integer.toString(dsi.getLastSyncStatus()));
			if (dsi.getLogin() != null) {
				flattenedHashtable.put(k + "Login", dsi.getLogin());
			}
			flattenedHashtable.put(k + "AddClient", Integer.toString(dsi.getM_AddClient()));
			flattenedHashtable.put(k + "AddServer", Integer.toString(dsi.getM_AddServer()));
			flattenedHashtable.put(k + "DelClient", Integer.toString(dsi.getM_DelClient()));
			flattenedHashtable.put(k + "DelServer", Integer.toString(dsi.getM_DelServer()));
			flattenedHashtable.put(k + "FailClient", Integer.toString(dsi.getM_FailClient()));
			flattenedHashtable.put(k + "FailServer", Integer.toString(dsi.getM_FailServer()));
			flattenedHashtable.put(k + "SyncType", Integer.toString(dsi.getM_SyncType()));
			flattenedHashtable.put(k + "UpdClient", Integer.toString(dsi.getM_UpdClient()));
			flattenedHashtable.put(k + "UpdServer", Integer.toString(dsi.getM_UpdServer()));
			flattenedHashtable.put(k + "WasIncludedInLastSync", String.valueOf(dsi
					.isIncludedInLastSync()));
			flattenedHashtable.put(k + "IsActive", String.valueOf(dsi.isActive()));
			flattenedHashtable.put(k + "lastSyncDate", Long.toString(dsi.getLastSyncDate()));
			if (dsi.getMimeType() != null) {
				flattenedHashtable.put(k + "MimeType", dsi.getMimeType());
			}
			if (dsi.getNextAnchor() != null) {
				flattenedHashtable.put(k + "NextAnchor", dsi.getNextAnchor());
			}
			if (dsi.getPassword() != null) {
				flattenedHashtable.put(k + "Password", dsi.getPassword());
			}
			if (dsi.getServerDB() != null) {
				flattenedHashtable.put(k + "ServerDB", dsi.getServerDB());
			}
			flattenedHashtable.put(k + "serverState", Integer.toString(dsi.getServerState()));
		}
	}

	/**
	 * Rebuilds the profiles from the flattened entries.
	 */
	public static Hashtable unflattenProfiles(Hashtable syncProfileList) {

		// Maps profile names to DefaultSyncProfile objects, plus the "selectedSyncProfile" entry.
		Hashtable unFlattenedHashtable = new Hashtable();
		// Entries come in Hashtable enumeration order, so each key looks up or creates its profile
		// from the first segment rather than relying on the previous key.
		DefaultSyncProfile p = null;

		Enumeration keyEnum = syncProfileList.keys();
		while (keyEnum.hasMoreElements()) {

			String key = (String) keyEnum.nextElement();
			String value = (String) syncProfileList.get(key);

			if (key.equals("selectedSyncProfile")) {

				unFlattenedHashtable.put("selectedSyncProfile", syncProfileList.get(key));

			} else {
				// For example, "Default.DataStoreItem.2.ServerDB" gives the segments Default,
				// DataStoreItem, 2 and ServerDB, while "Default.url" gives Default and url; a
				// profile name must therefore contain no dot.
				String[] splitKey = StringUtil.split(key, ".", 0);

				Object existing = unFlattenedHashtable.get(splitKey[0]);
				if (existing == null) {
					p = new DefaultSyncProfile();
					unFlattenedHashtable.put(splitKey[0], p);
				} else if (existing instanceof DefaultSyncProfile) {
					p = (DefaultSyncProfile) existing;
				}

				if (p != null) {
					// Config keys that contain dots are rejoined from segment 1 on, so the stored
					// key "Default.a.b" restores the config key "a.b".
					if (!(splitKey[1].equals("DataStoreItem"))) {

						for (int i = 2; i < splitKey.length; i++) {
							splitKey[1] = splitKey[1] + "." + splitKey[i];
						}
						p.getConfig().put(splitKey[1], syncProfileList.get(key));
					} else {
						if (p.getDataStoreItemList() == null) {
							p.setDataStoreItemList(new Hashtable());
						}

						// Searches linearly for an item of the same type, so fields arriving in
						// any order land on the same item; a new DataStoreItemImpl is made only
						// when none is found.
						Enumeration eDsi = p.getDataStoreItemList().keys();
						DataStoreItem ssi = null;
						while (eDsi.hasMoreElements()) {
							Integer key1 = (Integer) eDsi.nextElement();
							int t = key1.intValue();
							int dataTypeInSplitKey = Integer.parseInt(splitKey[2]);
							if (t == dataTypeInSplitKey) {
								ssi = (DataStoreItem) p.getDataStoreItemList().get(key1);
								break;
							}
						}

						if (ssi == null) {
							ssi = new DataStoreItemImpl();
							ssi.setDataType(Integer.parseInt(splitKey[2]));

						}

						// The numeric fields parse the decimal strings that flattenDataStoreItems
						// wrote, so a non-numeric value throws NumberFormatException.
						if (splitKey[3].equals("ClientDB")) {
							ssi.setClientDB(value);
						} else if (splitKey[3].equals("ServerDB")) {
							ssi.setServerDB(value);
						} else if (splitKey[3].equals("AddClient")) {
							ssi.setM_AddClient(Integer.parseInt(value));
						} else if (splitKey[3].equals("AddServer")) {
							ssi.setM_AddServer(Integer.parseInt(value));
						} else if (splitKey[3].equals("UpdClient")) {
							ssi.setM_UpdClient(Integer.parseInt(value));
						} else if (splitKey[3].equals("UpdServer")) {
							ssi.setM_UpdServer(Integer.parseInt(value));
						} else if (splitKey[3].equals("DelClient")) {
							ssi.setM_DelClient(Integer.parseInt(value));
						} else if (splitKey[3].equals("DelServer")) {
							ssi.setM_DelServer(Integer.parseInt(value));
						} else if (splitKey[3].equals("FailClient")) {
							ssi.setM_FailClient(Integer.parseInt(value));
						} else if (splitKey[3].equals("FailServer")) {
							ssi.setM_FailServer(Integer.parseInt(value));
						} else if (splitKey[3].equals("MimeType")) {
							ssi.setMimeType(value);
						} else if (splitKey[3].equals("LastAnchor")) {
							ssi.setLastAnchor(value);
						} else if (splitKey[3].equals("NextAnchor")) {
							ssi.setNextAnchor(value);
						} else if (splitKey[3].equals("LastSyncStatus")) {
							ssi.setLastSyncStatus(Integer.parseInt(value));
						} else if (splitKey[3].equals("SyncType")) {
							ssi.setM_SyncType(Integer.parseInt(value));
						} else if (splitKey[3].equals("Password")) {
							ssi.setPassword(value);
						} else if (splitKey[3].equals("Login")) {
							ssi.setLogin(value);
						} else {
							if (splitKey[3].equals("lastSyncDate")) {
								ssi.setLastSyncDate(Long.parseLong(value));
							} else if (splitKey[3].equals("IsActive")) {
								// Any value other than "true", compared ignoring case, gives
								// false.
								if (value.equalsIgnoreCase("true")) {
									ssi.setActive(true);
								} else {
									ssi.setActive(false);
								}
							} else if (splitKey[3].equals("WasIncludedInLastSync")) {
								if (value.equalsIgnoreCase("true")) {
									ssi.setIncludedInLastSync(true);
								} else {
									ssi.setIncludedInLastSync(false);
								}
							} else if (splitKey[3].equals("serverState")) {
								ssi.setServerState(Integer.parseInt(value));
							}
						}
						// The item is put back after every field, keyed by its type; the first
						// field adds a new item and later fields store the same object again.
						p.getDataStoreItemList().put(new Integer(ssi.getDataType()), ssi);
					}
				}
			}
		}
		return unFlattenedHashtable;
	}
}
