package com.dorlebex.sdk.api.server_connect;

/**
 * Result of a ServerConnector request, called on the main thread.
 */
public interface ResponseCallback<T> {

    /** No answer could be read from the server. */
    void onFailure();

    /**
     * T does not type the data, so callers cast getData().
     */
    void onResponse(ServerResponse<?> response);
}
