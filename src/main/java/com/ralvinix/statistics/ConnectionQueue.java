/*
 * Queues JSON payloads and sends them by HTTP POST on one background thread. recordEvents wraps a
 * batch of request strings with the app key and enqueues it. tick starts a worker only when none
 * is running, the queue is not empty and a network is up. The worker sends each payload in turn
 * and removes it after its tries. setContext and setServerURL must be called before the first
 * tick.
 */
package com.ralvinix.statistics;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

class ConnectionQueue {

	private ConcurrentLinkedQueue<String> queue_;
	private Thread thread_;
	private String appKey_;
	private String serverURL_;
	/**
	 * Number of POST tries per payload; with 0 or less no request is made, but the payload is
	 * still removed.
	 */
	private int maxConnection;
	private Context context_;

	ConnectionQueue(int i_conn) {
		queue_ = new ConcurrentLinkedQueue<String>();
		thread_ = null;
		maxConnection = i_conn;
	}

	public void setAppKey(String appKey) {
		appKey_ = appKey;
	}

	public void setContext(Context context) {
		context_ = context;
	}

	public void setServerURL(String serverURL) {
		serverURL_ = serverURL;
	}

	public void recordEvents(Vector<String> events) {

		Hashtable<String, Object> h = new Hashtable<String, Object>();
		// Builds {"requests":[...],"token_auth":appKey}; each Vector element becomes one string in
		// the JSON array.
		h.put("requests", new JSONArray(events));
		h.put("token_auth", appKey_);
		
		String data = (new JSONObject(h)).toString();
		queue_.offer(data);
		tick();
	}

	/**
	 * Returns the response body with each line followed by '\r', or null for any status other than
	 * 200 or any exception.
	 */
	public static String excutePost(String urls, String data) {
		int i_responseCode = -1;
		HttpURLConnection conn = null;
		String s_response = null;

		try {
			URL url = new URL(urls);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			byte[] body = data.getBytes("UTF-8");
			conn.setRequestProperty("Content-Length", Integer.toString(body.length));
			conn.setUseCaches(false);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();

			try {
				// An IOException here leaves the code at -1, so the method returns null.
				i_responseCode = conn.getResponseCode();
			} catch (IOException e) {
				
			}

			if (i_responseCode != 200)
				return null;

			InputStream is = conn.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer();
			// readLine strips line endings, so a body of "a\nb" comes back as "a\rb\r".
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();

			s_response = response.toString();

		} catch (Exception e) {
			return null;
		} finally {
			// In the finally block, so the connection is closed on every path, the early null
			// returns included.
			if (conn != null)
				conn.disconnect();
		}

		return s_response;
	}
	private static int counter = 1;
	public void tick() {
		// At most one worker runs; payloads added while it is alive are still sent, because the
		// worker keeps peeking until the queue is empty.
		if (thread_ != null && thread_.isAlive()) {
			return;
		}

		if (queue_.isEmpty()) {
			return;
		}
		
		ConnectivityManager manager = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnectedOrConnecting = false;
		
		try {
			// A null active network causes a NullPointerException, which is caught and treated as
			// offline.
			isConnectedOrConnecting
					= manager.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (RuntimeException e) {
		}

		if (!isConnectedOrConnecting) {
			return;
		}
		
		thread_ = new Thread() {
			@Override
			public void run() {
				while (true) {
					// The payload is only peeked, so it stays at the head while it is being sent.
					String body = queue_.peek();
					if (body == null)
						return;
					try {
						String response = null;
						int connfail = 0;
						// With maxConnection 3 and a server that keeps failing, excutePost runs
						// three times; a success stops the loop early.
						while (connfail < maxConnection && response == null) {
							
							response = excutePost(serverURL_, body);
							connfail++;
						}
						
						// The payload is removed even when every try returned null, so a failed
						// batch is dropped.
						queue_.poll();
					} catch (Exception e) {

						// If anything here throws, the worker ends with the payload still queued,
						// and the next tick tries it again.
						break;
					}
				}
			}
		};
		thread_.start();
	}
}
