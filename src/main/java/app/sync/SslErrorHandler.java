package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import javax.net.ssl.SSLException;

/**
 * Reports a TLS failure of a request to the SSO manager in the trace, with the connection state
 * of that request and whether an https connection had worked before.
 */
public final class SslErrorHandler {

	private final Context context;
	private final SsoSettingsClient client;

	private SslErrorHandler(Context context, SsoSettingsClient client) {
		this.context = context;
		this.client = client;
	}

	public static SslErrorHandler getInstance(Context context, SsoSettingsClient client) {
		return new SslErrorHandler(context, client);
	}

	/**
	 * @param e the failure
	 * @param wifiConnected whether the request went over Wi-Fi
	 * @param roaming whether the device was roaming
	 */
	public final void handleSslError(SSLException e, boolean wifiConnected, boolean roaming) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		// had_https_conn is set after every complete https reply, so a failure after it points at
		// a changed certificate rather than at a network that blocks https.
		boolean hadHttpsConnection = settings.getBoolean("had_https_conn", false);
		AppLogger.writeTrace(client + " TLS failure: " + e.getMessage() + " WiFi: " + wifiConnected
				+ " roaming: " + roaming + " https worked before: " + hadHttpsConnection);
	}
}
