package com.ralvinix.statistics;

import android.content.Context;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Keeps recorded events in memory and, in events(), turns each one into a tracking query string,
 * then clears the list. Recording and conversion lock the same object, so an event is sent in one
 * batch only.
 */
class EventQueue {
	private ArrayList<Event> events_;
	private int siteID_;
	private DateFormat dateFormat;
	private Context context_;
	
	public EventQueue(Context context,int siteID) {
		events_ = new ArrayList<Event>();
		siteID_ = siteID;
		// SimpleDateFormat is not thread-safe; it is used only inside the synchronized events().
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		context_=context;
	}

	public int size() {
		synchronized (this) {
			return events_.size();
		}
	}

	public Vector<String> events() {
		synchronized (this) {
			final Vector<String> requests = new Vector<String>();

			for (int i = 0; i < events_.size(); ++i) {
				final Event evt = events_.get(i);
				final String url = evt.url;
				final String actionName = evt.key;

				final StringBuffer b = new StringBuffer();
				b.append("?idsite=");
				b.append(siteID_);
				b.append("&rec=1");
				b.append("&url=");
				// The one-argument URLEncoder.encode uses the platform default encoding.
				b.append(URLEncoder.encode(url));
				b.append("&action_name=");
				b.append(URLEncoder.encode(actionName));
				b.append("&res=");
				// The resolution is read when events() builds the batch, not when the event was
				// recorded.
				b.append(URLEncoder.encode((DeviceInfo.getResolution(context_))));
				b.append("&cid=");
				b.append(WelrotecStatistics.CID);
				b.append("&cdt=");
				// The recording time is sent in GMT, so epoch 0 becomes "1970-01-01 00:00:00",
				// encoded.
				b.append(URLEncoder.encode(dateFormat.format(new Date(
						evt.timestamp))));

				// A duration of zero or less leaves out gt_ms.
				if (evt.duration > 0)
					b.append("&gt_ms=").append(evt.duration);

				if (evt.segmentation != null && evt.segmentation.size() > 0)
					b.append("&cvar=")
							.append(URLEncoder
									.encode(WelrotecStatistics
											.getCustomVariables(evt.segmentation)));
				
				// basicPara is appended as it is, without URL encoding.
				b.append("&_cvar=").append(WelrotecStatistics.basicPara);
				requests.addElement(b.toString());
			}

			// The clear happens under the same lock as the build, so an event recorded at the same
			// time falls wholly into this batch or the next.
			events_.clear();
			return requests;
		}
	}

	public void recordEvent(final String key, final String url, final Map<String, String[]> segmentation,
			final long duration) {
		synchronized (this) {
			final Event evt = new Event();
			evt.key = key;
			evt.url = url;
			// The map is kept by reference and read only when events() runs.
			evt.segmentation = segmentation;
			evt.duration = duration;
			evt.timestamp = System.currentTimeMillis();
			events_.add(evt);
		}
	}
}
