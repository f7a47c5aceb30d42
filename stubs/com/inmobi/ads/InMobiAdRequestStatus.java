// Stand-in for the InMobi SDK's request status: a code and its message.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_ERROR, NETWORK_UNREACHABLE, REQUEST_TIMED_OUT, LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        GET_SIGNALS_CALLED_WHILE_LOADING, REPETITIVE_LOAD, EARLY_REFRESH_REQUEST, NO_FILL,
        REQUEST_INVALID, MISSING_REQUIRED_DEPENDENCIES, MONETIZATION_DISABLED, CONFIGURATION_ERROR
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    /** The code's name in words, e.g. "No fill". */
    public String getMessage() {
        String words = statusCode.name().replace('_', ' ').toLowerCase(java.util.Locale.ENGLISH);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
