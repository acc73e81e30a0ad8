// Stand-in for the Facebook SDK's Graph API error (plain stand-in, not the real library).
package com.facebook;

public final class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    /** getErrorMessage. */
    public String b() {
        return message;
    }
}
