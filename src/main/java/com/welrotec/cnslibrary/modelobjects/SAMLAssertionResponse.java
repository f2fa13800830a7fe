/*
 * Holds the error, url and SAMLResponse strings that AuthenticateResponseParser reads from the
 * data object; each field stays null when its key is absent.
 */
package com.welrotec.cnslibrary.modelobjects;

public class SAMLAssertionResponse {
    private String mError;
    private String mUrl;
    private String mSamlResponse;

    public String getError() {
        return mError;
    }

    public void setError(String mError) {
        this.mError = mError;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getSamlResponse() {
        return mSamlResponse;
    }

    public void setSamlResponse(String mSamlResponse) {
        this.mSamlResponse = mSamlResponse;
    }
}
