/*
 * Callback delivering an int code and a String message in one call.
 */
package app.network.request;

public interface CodeMessageCallback {
    void onCodeMessage(int code, String message);
}
