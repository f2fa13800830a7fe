package com.ralvinix.statistics;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records app actions in an event queue and posts them to the statistics server: when the queue
 * holds maxBuffer events, every dispatch interval, and on forceSend. Nothing is recorded until
 * enable has been called.
 */
public class WelrotecStatistics {

	/** Tracking id of this installation, sent as cid. */
	public static String CID;
	/** URL-encoded custom variables describing the device, sent with every event as _cvar. */
	static String basicPara;

	private EventQueue eventQueue_;
	private ConnectionQueue connectionQueue_;
	private int maxBuffer_;
	private int dispatchInterval_;
	private boolean enabled_;
	private Timer timer_;

	/**
	 * Throws SecurityException when the tracking id cannot be read without READ_PHONE_STATE.
	 */
	public WelrotecStatistics(Context context, String authToken, String statURL, int siteID, int maxBuffer,
			int maxConRetry, int dispatchInterval) {
		CID = DeviceInfo.getTrackingID(context);

		Hashtable<String, String[]> device = new Hashtable<String, String[]>();
		device.put("1", new String[] {"OS", DeviceInfo.getOS()});
		device.put("2", new String[] {"OS Version", DeviceInfo.getOSVersion()});
		device.put("3", new String[] {"Device", DeviceInfo.getDevice()});
		device.put("4", new String[] {"Carrier", DeviceInfo.getCarrier(context)});
		device.put("5", new String[] {"Locale", DeviceInfo.getLocale()});
		device.put("6", new String[] {"App Version", DeviceInfo.appVersion(context)});
		basicPara = URLEncoder.encode(getCustomVariables(device));

		eventQueue_ = new EventQueue(context, siteID);
		connectionQueue_ = new ConnectionQueue(maxConRetry);
		connectionQueue_.setAppKey(authToken);
		connectionQueue_.setServerURL(statURL);
		connectionQueue_.setContext(context);
		maxBuffer_ = maxBuffer;
		dispatchInterval_ = dispatchInterval;
	}

	/**
	 * Turns recording on and starts sending the queued events every dispatch interval.
	 */
	public synchronized void enable() {
		if (enabled_)
			return;
		enabled_ = true;
		if (dispatchInterval_ > 0) {
			timer_ = new Timer(true);
			timer_.schedule(new TimerTask() {
				@Override
				public void run() {
					forceSend();
				}
			}, dispatchInterval_ * 1000L, dispatchInterval_ * 1000L);
		}
	}

	public synchronized boolean isEnable() {
		return enabled_;
	}

	/**
	 * Queues one action; the queue is sent once it holds maxBuffer events.
	 * @param key the action name, sent as action_name
	 * @param url the action URL, sent as url
	 * @param segmentation custom variables of this action, or null
	 * @param duration generation time in ms, sent only when positive
	 */
	public void recordAction(String key, String url, Map<String, String[]> segmentation, long duration) {
		if (!isEnable())
			return;
		eventQueue_.recordEvent(key, url, segmentation, duration);
		if (eventQueue_.size() >= maxBuffer_)
			forceSend();
	}

	/**
	 * Hands every queued event to the connection queue.
	 */
	public void forceSend() {
		if (eventQueue_.size() > 0)
			connectionQueue_.recordEvents(eventQueue_.events());
	}

	/**
	 * Builds the custom variable JSON, for example {"1":["HTTP Error","404:Not Found"]}.
	 */
	static String getCustomVariables(Map<String, String[]> segmentation) {
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		for (Map.Entry<String, String[]> entry : segmentation.entrySet())
			vars.put(entry.getKey(), new JSONArray(Arrays.asList(entry.getValue())));
		return new JSONObject(vars).toString();
	}
}
