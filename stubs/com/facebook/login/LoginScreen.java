// Stand-in for Facebook's login screen (plain stand-in, not the real library): answers what was handed
// in through LoginManager.nextSignIn / nextCancel / nextFailure (nothing handed in: the player cancels)
// and finishes with the result; the email is given only when the "email" permission was asked.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class LoginScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No real login takes place: the answer handed in beforehand is used, and with none the
        // screen ends cancelled at once.
        Intent answer = LoginManager.takeNextAnswer();
        if (answer == null) {
            setResult(RESULT_CANCELED);
        } else if (answer.hasExtra(LoginManager.EXTRA_ERROR)) {
            setResult(RESULT_CANCELED, answer);
        } else {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS);
            if (permissions == null || !permissions.contains("email")) {
                answer.removeExtra(LoginManager.EXTRA_EMAIL);
            }
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
