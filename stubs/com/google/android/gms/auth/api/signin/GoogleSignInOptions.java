// Stand-in for Google sign-in's options and their builder (plain stand-in, not the real library):
// whether the player's email is asked for.
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the email request; the library's options also carry scopes and token requests.
 */
public final class GoogleSignInOptions {

    /** The default sign-in options (DEFAULT_SIGN_IN under its obfuscated name). */
    public static final GoogleSignInOptions p = new GoogleSignInOptions(false);

    final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        /** requestEmail. */
        public Builder b() {
            requestEmail = true;
            return this;
        }

        /** build. */
        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
