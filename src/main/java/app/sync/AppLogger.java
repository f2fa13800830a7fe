package app.sync;

/**
 * Yet another trace log. This one is enabled when a trace folder exists
 * in the external storage.
 */
public final class AppLogger {
	/**
	 * Stays false until initTracing runs. Until then writeTrace drops every message.
	 */
	public static boolean tracingEnabled = false;

	public static synchronized void writeTrace(String message) {
		if (tracingEnabled) {
			UpdateChecker.writeLogFile(message, "/acme_traces/acme_trace.txt");
		}
	}

	public static void initTracing() {
		tracingEnabled = BlacklistManager.hasExternalDirectory("/acme_traces");
	}

}
