/*
 * Callback contract for receiving an HTTP result as an action tag, a response string and an error
 * code.
 */
package app.sync;

public interface HttpCallback {
    void httpDone(int actionTag, String responseString, int errorCode);
}
