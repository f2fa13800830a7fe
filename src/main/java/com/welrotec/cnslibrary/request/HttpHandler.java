/*
 * Sends HTTP requests described by a Request over HttpURLConnection and collects the status,
 * headers and body into a Response, retrying after failures. executeRequest drives each attempt.
 * First openConnection configures the connection, sets headers through setRequestProperties and
 * writes any post body. Then the status and headers are read, and writeToBuffer buffers the body.
 * The byte counts of sent post data and received bodies go to the optional listener. A
 * synchronized cancel flag stops further retries and skips the wait between them; it stays set
 * until resetCancelFlag is called.
 */
package com.welrotec.cnslibrary.request;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

public class HttpHandler {
    private MediaSyncListener mListener;
    /**
     * Read and written only through the synchronized methods, so a cancel from another thread is
     * seen by the retry loop.
     */
    private boolean isCancelled = false;

    /**
     * Both timeouts are in milliseconds, so connecting and each read wait up to 60 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Pause between failed attempts, in milliseconds (10 seconds).
     */
    private static final int SLEEP_TIME = 10000;
    private static final int BUFFER_SIZE = 1024;


    private static final byte[] cipherBytes={0x3F,(byte) 0x9E,(byte) 0x99,(byte) 0xD9,0};
    public void setListener(MediaSyncListener listener) {
        this.mListener = listener;
    }

    /**
     * Makes at least one attempt even when retryCount is zero or negative, because the count is
     * decremented before each try. Returns the Response from the last attempt, which may hold only
     * a status code, or nothing at all if the status or the whole body could not be read.
     */
    public Response executeRequest(HttpURLConnection connection, Request request, int retryCount) throws SSLHandshakeException {
        ByteArrayOutputStream outStream = null;
        InputStream inputStream = null;
        Response response = null;
        // Only numbers the attempts in the log; retryCount alone controls the loop. With
        // retryCount 3, the decrements go 3→2, 2→1 and 1→0, so three attempts are made.
        int count = 1;
        Log.debug("Retry Count for this request is: "+ retryCount);
        do {
            Log.debug("Attempt to connect no:" + count++);
            retryCount--;
            connection = openConnection(connection, request);
            try {
                response = new Response();
                // For error statuses, getInputStream below throws an IOException, so such a reply
                // counts as a failed attempt. If it is the last attempt, the Response is returned
                // with its code and headers but no body.
                int responseCode = connection.getResponseCode();
                response.setResponseCode(responseCode);
                Log.debug("RESPONSE:");
                Log.debug("RESPONSE CODE: " + responseCode);
                setResponseHeaders(connection, response);
                inputStream = connection.getInputStream();
                outStream = writeToBuffer(inputStream);
                if (outStream == null) {
                    // The body was cut off, so this attempt failed and gives no status.
                    response = new Response();
                    throw new IOException("Response body incomplete");
                }
                response.setResponseData(outStream.toByteArray());
                outStream.flush();
                // The listener is told the size of the received body.
                dataExchanged(outStream.toByteArray());
                return response;

            } catch (SSLHandshakeException ex) {
                // A handshake failure ends the method at once with no retry and no wait, unlike
                // other I/O errors.
                throw ex;
            }  catch (IOException e){
                Log.debug("Failed while reading inputStream=" + e + " " + e.getMessage());
                e.printStackTrace();
                // Waits only when another attempt will follow.
                makeThreadSleepIfRequired(retryCount);

            } catch (Exception e) {
                Log.debug("Exception occured during reading Response data=" + e + " " + e.getMessage());
                e.printStackTrace();
                makeThreadSleepIfRequired(retryCount);

            }finally{
                // A used connection cannot send the request again, so a retry opens a new one.
                connection = null;
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } while (retryCount>0 && !isCancelled());
        // Reached only when every attempt failed.
        return response;
    }

    private void makeThreadSleepIfRequired(int retryCount){
        // thread should sleep if we have resend attempt left for current request.
        if (retryCount>0) {
            // A cancel skips the wait, so the loop can exit without the 10-second delay.
            if (isCancelled()){
                return;
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void setResponseHeaders(HttpURLConnection connection,
                                    Response response) {
        // Every entry is passed to the Response as is, including the one HttpURLConnection keys
        // with null for the status line.
        Set<Entry<String, List<String>>> entries = connection
                .getHeaderFields().entrySet();
        for (Iterator<Entry<String, List<String>>> iterator = entries
                .iterator(); iterator.hasNext(); ) {
            Entry<String, List<String>> entry = iterator.next();
            response.addMultiResponseHeader(entry);
        }
    }

    private ByteArrayOutputStream writeToBuffer(InputStream inputStream) {
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            int nRead = 0;
            byte[] data = new byte[BUFFER_SIZE];
            // Any read error or timeout stops the copy and gives null, so a truncated body is
            // never returned.
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

        } catch (Exception e) { // Socket timeout happened
            Log.debug("Socket time-out while reading response input stream");
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    private HttpURLConnection openConnection(HttpURLConnection connection,
                                             Request request) {
        OutputStream outputStream = null;
        try {
            if (request.getUrl() != null) {
                // On retries executeRequest passes null, so a fresh connection is opened from the
                // URL. If the URL is null, the connection is returned unchanged and possibly null.
                if (connection == null) connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                if (request.getMethodType() != null) {
                    // The method must be set before the connection is used.
                    connection.setRequestMethod(request.getMethodType());
                }
                if (connection != null) {
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    // Redirects are not followed, so a 3xx status comes back to the caller as the
                    // response code.
                    connection.setInstanceFollowRedirects(false);
                }
                Log.debug("SENDING REQUEST: ");
                Log.debug(request.getMethodType() + " " + request.getUrl());
                setRequestProperties(connection, request);
                if (request.getPostData() != null) {
                    // setDoOutput must come before getOutputStream. The body is written here,
                    // before executeRequest asks for the status.
                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                    outputStream.write(request.getPostData());
                    dataExchanged(request.getPostData());
                }
            }
        } catch (MalformedURLException e) {
            Log.debug("Failed while creating URL=" + e + " " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.debug("Failed while making HttpURLConnection=" + e
                    + " " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.debug("Request Failed " + e + " " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return connection;

    }

    private void setRequestProperties(HttpURLConnection connection,
                                      Request request) {
        // A null map sends no custom headers.
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            Iterator<Entry<String, String>> iterator = headers.entrySet()
                    .iterator();

            while (iterator.hasNext()) {

                Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                byte zero = cipherBytes[4];
                // Each header is logged before it is set; credential values are masked.
                boolean credential = "Cookie".equalsIgnoreCase(key) || "Authorization".equalsIgnoreCase(key);
                Log.debug(key + toDecryptedString(zero, zero, (byte) (zero - 1)).intern() + (credential ? "****" : value));

                // setRequestProperty replaces any earlier value set under the same key.
                connection.setRequestProperty(key, value);
            }

        }
    }
    /**
     * Only the length of the data is reported, always with false as the second argument.
     */
    private void dataExchanged(byte[] data) {
        if (mListener != null) {
            mListener.dataExchanged(data.length,false);
        }
    }

    /**
     * The flag stays set until resetCancelFlag, so each later executeRequest call makes just one
     * attempt and skips the wait.
     */
    public synchronized void cancel() {
        this.isCancelled = true;
    }

    public synchronized boolean isCancelled() {
        return isCancelled;
    }

    public synchronized void resetCancelFlag() {
        this.isCancelled=false;
    }

    // Decodes a string stored in cipherBytes; each character is derived from the previous one.
    private static String toDecryptedString(byte first, short lengthKey, int offset) {
        byte[] data = cipherBytes;
        int index = offset + 4;
        int value = 58 - first * 2;
        int length = 2 - lengthKey * 3;
        byte[] ret = new byte[length];
        int last = length - 1;
        int i = 0;
        while (true) {
            index++;
            ret[i] = (byte) value;
            if (i == last) {
                return new String(ret, 0);
            }
            value = value + data[index] - 26;
            i++;
        }
    }
}
