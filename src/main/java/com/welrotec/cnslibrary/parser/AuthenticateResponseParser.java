/*
 * Turns a JSON reply into a SAMLAssertionResponse by reading the optional error, url and
 * SAMLResponse strings under a top-level data object. It returns null when data is absent or the
 * text is not valid JSON, so callers must check for null before reading any field.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateResponseParser extends ResponseParser<SAMLAssertionResponse> {
    @Override
    public SAMLAssertionResponse parseResponse(String response) {
        // If data is not a JSON object, getJSONObject throws and this stays null. A failure on a
        // later key returns the object with only the fields read before it set.
        SAMLAssertionResponse samlAssertionResponse = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("data")) {
                JSONObject messageJson = jsonObject.getJSONObject("data");
                samlAssertionResponse = new SAMLAssertionResponse();
                if (messageJson.has("error")) {
                    samlAssertionResponse.setError(messageJson.getString("error"));
                }
                if (messageJson.has("url")) {
                    samlAssertionResponse.setUrl(messageJson.getString("url"));
                }
                if (messageJson.has("SAMLResponse")) {
                    samlAssertionResponse.setSamlResponse(messageJson.getString("SAMLResponse"));
                }
            }
        } catch (JSONException e) {
            Log.debug("Failed to parse response for SAML Assertion in " +
                    "AuthenticateResponseParser" + e + " " + e.getMessage());
            e.printStackTrace();
        }

        return samlAssertionResponse;
    }
}
