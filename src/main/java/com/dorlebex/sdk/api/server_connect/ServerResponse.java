package com.dorlebex.sdk.api.server_connect;

/**
 * The data parsed from a server answer.
 */
public class ServerResponse<T> {

    /**
     * The parser's result, or the raw body string when the request had no parser.
     */
    private final T data;

    public ServerResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
