/*
 * Single-method callback that hands an int code to its implementer, so a lambda can supply it.
 */
package app.network.request;

public interface CodeCallback {
    void onCode(int code);
}
