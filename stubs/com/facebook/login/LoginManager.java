// Stand-in for the Facebook SDK's login manager (plain stand-in, not the real library). The account a
// player logs in with is handed in by the example or a test (nextSignIn / nextCancel / nextFailure) and is
// what the next login screen (LoginScreen) answers; the answer comes back as the activity result, which
// the callback manager hands to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {

    static final int REQUEST_CODE = 0xface;
    static final String EXTRA_PERMISSIONS = "standin.facebook.permissions";
    static final String EXTRA_ID = "standin.facebook.id";
    static final String EXTRA_EMAIL = "standin.facebook.email";
    static final String EXTRA_ERROR = "standin.facebook.error";

    private static final LoginManager INSTANCE = new LoginManager();
    private static Intent nextAnswer;

    private LoginManager() {
    }

    /** The player logs in with this account on the next login screen. */
    public static synchronized void nextSignIn(String id, String email) {
        nextAnswer = new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_EMAIL, email);
    }

    /** The player cancels the next login screen. */
    public static synchronized void nextCancel() {
        nextAnswer = null;
    }

    /** The next login screen fails with this message. */
    public static synchronized void nextFailure(String message) {
        nextAnswer = new Intent().putExtra(EXTRA_ERROR, message);
    }

    /** The handed-in answer, once; null when none was handed in (the player cancels). */
    static synchronized Intent takeNextAnswer() {
        Intent answer = nextAnswer;
        nextAnswer = null;
        return answer;
    }

    /** getInstance. */
    public static LoginManager b() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    // The token records no granted or declined permissions, unlike the SDK's
                    // token, which lists both.
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /** logIn from a fragment: starts the login screen for a result. */
    public void a(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getActivity(), LoginScreen.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /** logOut. */
    public void a() {
        // Only the stored token is cleared, while the SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
