package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

/**
 * Persistent list of sync profiles, one of them selected.
 */
public interface ProfileStorageHandler {
    public Hashtable getSyncProfileList();
    public void removeProfile(String profileName);
    public void setSelectedProfile(String profileName);
    public SyncProfile getSelectedProfile();
    public void removeProfile(SyncProfile profile);
    public void saveProfile(SyncProfile profile);
    public void setSelectedProfile(SyncProfile profile);
    public SyncProfile getProfile(String profileName);
    public boolean profileUpdateRequired(SyncProfile profile);
    public void updateProfile(SyncProfile profile);
    public SyncProfile createEmptySyncProfile(String profileName);
    public boolean profileExists(String profileName);
}
