// Stand-in for Google sign-in's client (plain stand-in, not the real library): the sign-in screen's
// intent, the silent sign-in of the account kept from the last sign-in, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {

    static final String PREFS = "standin.google.signin";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The sign-in screen's intent (getSignInIntent). */
    public Intent i() {
        return new Intent(context, SignInScreen.class).putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    /** Sign-out: forgets the signed-in account. */
    public Task<Void> j() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        return Task.forResult(null);
    }

    /** Silent sign-in: the account kept from the last sign-in, or SIGN_IN_REQUIRED (4). */
    public Task<GoogleSignInAccount> k() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            return Task.forException(new ApiException(4, "sign-in required"));
        }
        return Task.forResult(new GoogleSignInAccount(id, options.requestEmail ? prefs.getString("email", null) : null));
    }
}
