package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.SyncProfile;

/**
 * Device data for the session header and the device info, and the state of the network.
 */
public interface EnvironmentHandler {
    public String getIMEI();
    public String getModel();
    public String getVendor(SyncProfile profile);
    public String getVersion();
    public boolean isWiFiConnected();
    public boolean isAPNConnected();
}
