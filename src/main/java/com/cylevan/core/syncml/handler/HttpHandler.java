package com.cylevan.core.syncml.handler;

import com.cylevan.core.mobile.datatypes.IntHolder;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * HTTP transport of the sync session: one request and its whole response per call. The response
 * body goes to output, its length and the HTTP status code to the holders.
 */
public interface HttpHandler {
    public void abort();
    public boolean close();
    public boolean connect(String url);
    public boolean getAsyncEx(String url, ByteArrayOutputStream output, IntHolder length, IntHolder responseCode, Hashtable requestHeaders);
    public Hashtable getDefaultHeader();
    public boolean postAsyncEx(String url, byte[] message, int payloadLength, ByteArrayOutputStream output, IntHolder length, IntHolder responseCode, Hashtable requestHeaders);
}
