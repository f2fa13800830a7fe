package app.sync;

import android.content.Context;
import android.net.Proxy;

/**
 * Proxy related functions
 */
public final class ProxyInfo {
	
	
	/**
	 * String.hashCode is fixed by the Java spec, so this hex value is the same on every run.
	 */
	public static final String packageHash = Integer.toHexString("O3SIS".hashCode());
	 
	
	/**
	 * Get the proxy host address to use for HTTP communications. <b>This can be null!</b>
	 */
	public static String getProxyHost() {
		
		return Proxy.getDefaultHost();
	}
 
	
	/**
	 * Get the proxy host port to use for HTTP communications.
	 */
	public static int getProxyPort(final Context parent) {
		
		final boolean wifiConnected = SsoPreferences.isWifiConnected(parent);
		int proxyPort;
		
		// Wi-Fi uses no proxy (-1); otherwise the system default port, which is -1 when none is
		// set.
		if (wifiConnected) {
			
			proxyPort = -1; // NO Proxy
		}
		else {
			
			proxyPort = Proxy.getDefaultPort();
		}
		
		return proxyPort;
	}
	
}
