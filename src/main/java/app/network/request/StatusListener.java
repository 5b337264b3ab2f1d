/*
 * Listener receiving an int status code and a message; its single method lets a lambda implement
 * it.
 */
package app.network.request;

public interface StatusListener {
    void onStatus(int code, String message);
}
