// Stand-in for Google's sign-in screen (plain stand-in, not the real library): answers what was handed
// in through GoogleSignIn.nextSignIn / nextCancel / nextFailure (nothing handed in: the player backs out),
// keeps a signed-in account for silent sign-in, and finishes with the result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SignInScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = GoogleSignIn.takeNextAnswer();
        if (answer == null) {
            setResult(RESULT_CANCELED);
        } else if (answer.getIntExtra(GoogleSignIn.EXTRA_STATUS, 0) != 0) {
            setResult(RESULT_CANCELED, answer);
        } else {
            if (!getIntent().getBooleanExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, false)) {
                answer.removeExtra(GoogleSignIn.EXTRA_EMAIL);
            }
            getSharedPreferences(GoogleSignInClient.PREFS, Context.MODE_PRIVATE).edit()
                    .putString("id", answer.getStringExtra(GoogleSignIn.EXTRA_ID))
                    .putString("email", answer.getStringExtra(GoogleSignIn.EXTRA_EMAIL))
                    .commit();
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
