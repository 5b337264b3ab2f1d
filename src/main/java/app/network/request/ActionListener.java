/*
 * Callback with separate no-argument methods reporting success or failure.
 */
package app.network.request;

public interface ActionListener {
    void onSuccess();

    void onFailure();
}
