package com.ralvinix.statistics;

import java.util.Map;

/**
 * One recorded action, waiting in the EventQueue.
 */
class Event {
	public String key;
	public String url;
	public Map<String, String[]> segmentation;
	public long duration;
	public long timestamp;
}
