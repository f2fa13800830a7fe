/*
 * Turns a JSON billing response body into a SyncEventItem, copying only the keys that are present,
 * so absent keys leave the item's defaults in place. Top-level keys fill the item itself. The
 * nested "data" object fills one EventRecord that becomes the event, and the nested "error" object
 * supplies only its code. A null body or text that is not a JSON object yields null. A
 * JSONException raised after the item is created is printed, and the partly filled item is
 * returned.
 */
package com.cylevan.core.syncmedia.parsers;

import com.welrotec.cnslibrary.parser.ResponseParser;

import app.sync.EventRecord;
import app.sync.SyncEventItem;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponseParser extends ResponseParser<SyncEventItem> {

	private static final String TAG_IS_ERROR = "iserror";

	private static final String TAG_REQUEST_ID = "requestid";

	private static final String TAG_TIMESTAMP = "timestamp";

	private static final String TAG_DATA = "data";

	private static final String TAG_MODE = "mode";

	private static final String TAG_COST = "cost";

	private static final String TAG_CURRENCY = "currency";

	private static final String TAG_FREE_PASS_EXPIRY = "freePassExpiry";

	private static final String TAG_CUSTOM_MESSAGE = "customMessage";

	private static final String TAG_ERROR = "error";

	private static final String TAG_CODE = "code";

	@Override
	public SyncEventItem parseResponse(String responseBody) {
		SyncEventItem eventItem = null;
		if (responseBody != null) {
		
			try {
				
				// Parsing happens before the item is created, so malformed text leaves eventItem
				// null rather than an empty item.
				JSONObject billingJson = new JSONObject(responseBody);
				eventItem = new SyncEventItem();
				if (billingJson.has(TAG_IS_ERROR)) {
					// Note that isError is reused here as enabled flag.
					eventItem.enabled = billingJson.getBoolean(TAG_IS_ERROR);
				}
				if (billingJson.has(TAG_REQUEST_ID)) {
					// Note that accountName is used for request id
					eventItem.accountName = billingJson.getString(TAG_REQUEST_ID);
				}
				if (billingJson.has(TAG_TIMESTAMP)) {
					// Note that authCode is used as a timestamp.
					eventItem.authCode = billingJson.getString(TAG_TIMESTAMP);
				}
				if (billingJson.has(TAG_DATA)) {
					JSONObject dataJson = billingJson.getJSONObject(TAG_DATA);
					if (dataJson != null) {
						EventRecord evRecord = new EventRecord();
						if (dataJson.has(TAG_MODE)) {
							evRecord.key = dataJson.getString(TAG_MODE);
						}
						if (dataJson.has(TAG_COST)) {
							// For example, "cost": 2.5 gives a weight of 2.5. A cost that cannot
							// be read as a number throws JSONException, and every later key is
							// skipped.
							evRecord.weight = Double.valueOf(dataJson.getDouble(TAG_COST));
						}
						if (dataJson.has(TAG_CURRENCY)) {
							evRecord.text = dataJson.getString(TAG_CURRENCY);
						}
						if (dataJson.has(TAG_FREE_PASS_EXPIRY)) {
							evRecord.timestamp = dataJson.getLong(TAG_FREE_PASS_EXPIRY);
						}
						if (dataJson.has(TAG_CUSTOM_MESSAGE)) {
							evRecord.extra = dataJson.getString(TAG_CUSTOM_MESSAGE);
						}
						// The record is attached even when "data" holds none of the five keys, so
						// an empty data object still yields a non-null event.
						eventItem.event = evRecord;
					}
				}
				if (billingJson.has(TAG_ERROR)) {
						JSONObject errorJson = billingJson.getJSONObject(TAG_ERROR);
						if (errorJson != null && errorJson.has(TAG_CODE)) {
							// The error code lands in count. Without an error object, or without a
							// code inside it, count keeps its default.
							eventItem.count = errorJson.getInt(TAG_CODE);
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return eventItem;
	}
}
