/*
 * One-method callback that hands back an operation's result.
 */
package org.elnenor.token.network;

/**
 * Receives the result of an asynchronous network operation on the main thread.
 */
public interface ResultCallback<T> {
    /**
     * May receive null; fetchTransaction passes null after an exception.
     */
    void onResult(T result);
}
