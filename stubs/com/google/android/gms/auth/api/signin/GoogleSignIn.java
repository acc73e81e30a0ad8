// Stand-in for Google sign-in's entry point (plain stand-in, not the real library). The account a player
// signs in with is handed in by the example or a test (nextSignIn / nextCancel / nextFailure) and is
// what the next sign-in screen (SignInScreen) answers; the answer comes back as the activity result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String EXTRA_STATUS = "standin.google.signin.status";
    static final String EXTRA_ID = "standin.google.signin.id";
    static final String EXTRA_EMAIL = "standin.google.signin.email";
    static final String EXTRA_REQUEST_EMAIL = "standin.google.signin.request_email";

    private static Intent nextAnswer;

    private GoogleSignIn() {
    }

    /** The player signs in with this account on the next sign-in screen. */
    public static synchronized void nextSignIn(String id, String email) {
        nextAnswer = new Intent().putExtra(EXTRA_STATUS, 0).putExtra(EXTRA_ID, id).putExtra(EXTRA_EMAIL, email);
    }

    /** The player cancels the next sign-in screen. */
    public static synchronized void nextCancel() {
        nextFailure(GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
    }

    /** The next sign-in screen fails with this status code. */
    public static synchronized void nextFailure(int statusCode) {
        nextAnswer = new Intent().putExtra(EXTRA_STATUS, statusCode);
    }

    /** The handed-in answer, once; null when none was handed in (the player backs out). */
    static synchronized Intent takeNextAnswer() {
        Intent answer = nextAnswer;
        nextAnswer = null;
        return answer;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(8, "no sign-in result"));
        }
        int status = data.getIntExtra(EXTRA_STATUS, 8);
        if (status != 0) {
            return Task.forException(new ApiException(status, "sign-in failed"));
        }
        // Only the id and email are carried over, while a real signed-in account can also hold an
        // id token, profile and granted scopes.
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL)));
    }
}
