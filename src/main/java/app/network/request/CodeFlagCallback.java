/*
 * Callback delivering an int code together with a boolean flag in one call.
 */
package app.network.request;

public interface CodeFlagCallback {
    void onCodeFlag(int code, boolean flag);
}
