// Stand-in for the Facebook SDK's login result (plain stand-in, not the real library).
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** getAccessToken. */
    public AccessToken a() {
        return accessToken;
    }
}
