// Replacement for Google Play services' ApiException: a failed call's status code and message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * Takes a bare code, not a Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    /** The status code (getStatusCode under its obfuscated name). */
    public int a() {
        return statusCode;
    }
}
