// Stand-in for Firebase's instance id result (Google Play services is not on this device).
package com.google.firebase.iid;

/**
 * The push registration token of this app instance.
 */
public interface InstanceIdResult {

    String getToken();
}
