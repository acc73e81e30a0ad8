// Stand-in for the Facebook SDK's Graph API response (plain stand-in, not the real library).
package com.facebook;

public final class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    /** getError: null on success. */
    public FacebookRequestError a() {
        return error;
    }
}
