// Stand-in for a Google account signed in to the app (plain stand-in, not the real library).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String id;
    private final String email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    /** The display name: null, as the options ask for no profile. */
    public String h() {
        return null;
    }

    /** The email, when the options asked for it. */
    public String j() {
        return email;
    }

    /** The account id. */
    public String r() {
        return id;
    }
}
