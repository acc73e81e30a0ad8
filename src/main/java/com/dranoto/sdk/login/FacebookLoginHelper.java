/*
 * Drives Facebook sign-in for the login flow. initSdk configures the Facebook SDK once from the
 * facebook_app_id string resource and registers a single callback manager; on success that
 * callback fetches the email through a Graph "me" request. login reuses a stored access token when
 * it can and otherwise opens the Facebook login screen. loginWithFragment opens that screen
 * whenever init succeeds. Results reach the base class through onLoginResult, notifyCancel,
 * notifyReset and notifyError, and every error in this file uses code 100.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.util.Logger;

import java.util.Arrays;

import org.json.JSONObject;

final class FacebookLoginHelper extends LoginHelper {

	/**
	 * Created only inside initSdk and kept for the helper's lifetime. Activity results forwarded
	 * by onActivityResult reach the callback registered with it.
	 */
	private CallbackManager callbackManager;

	FacebookLoginHelper(LoginHelperCallback callback) {
		super(LoginManager.FACE_BOOK, LoginManager.FACE_BOOK_NAME, callback);
	}

	private void loadProfile(final AccessToken accessToken) {
		Logger.logDebug("FacebookLoginHelper", "loadProfile");

		Bundle params = new Bundle();
		// Limits the Graph request to the email field, which is the only field onCompleted reads.
		params.putString("fields", "email");

		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				if (response.a() == null) {
					// optString returns an empty string when the email field is missing, so the
					// server request can carry an empty email.
					onLoginResult(accessToken.j(), jsonObject.optString("email"));
				} else {
					notifyError(100, response.a().b());
				}
			}
		});

		request.setParameters(params);
		request.b();
	}

	private boolean initSdk(Context context) {
		// SDK setup runs only once per process, so later calls go straight to the callback manager
		// check.
		if (!FacebookSdk.s()) {
			String appId = context.getString(R.string.facebook_app_id);
			// An empty app id leaves the SDK unconfigured. The failure is reported, and false lets
			// callers stop before they touch the Facebook login manager.
			if (TextUtils.isEmpty(appId)) {
				Logger.logError("FacebookLoginHelper", "init: facebook_app_id is empty!");
				notifyError(100, "init: facebook_app_id is empty!");
				return false;
			}
			FacebookSdk.a(appId);
			FacebookSdk.c(context.getApplicationContext());

		}

		// initSdk runs on every login attempt, and this null check keeps the Facebook callback
		// registered only once.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.a();
			
			com.facebook.login.LoginManager.b().registerCallback(
					callbackManager
					, new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							// Success does not end the flow here, because loadProfile still has to
							// fetch the email before onLoginResult is called.
							loadProfile(loginResult.a());
						}

						@Override
						public void onCancel() {
							Logger.logDebug("FacebookLoginHelper", "onCancel");
							notifyCancel();
						}

						@Override
						public void onError(FacebookException error) {
							Logger.logDebug("FacebookLoginHelper", "onError: " + error.getMessage());
							notifyError(100, error.getMessage());
						}
					});
		}

		return true;
	}

	@Override
	void login(BaseSdkFragment fragment) {
		// When init fails, notifyReset drops the stored login type and session through the
		// fragment's onReset before returning.
		if (!initSdk(fragment.getLocalizedContext())) {
			notifyReset();
			return;
		}

		AccessToken accessToken = AccessToken.n();

		// A token that exists and whose k() is false skips the login screen. In every other case
		// stored state is reset and the email permission prompt is shown.
		if ((accessToken != null && !accessToken.k())) {
			// 로그인 되어 있었음
			Logger.logDebug("FacebookLoginHelper", "login: already logged");
			loadProfile(accessToken);
			return;
		}
		notifyReset();
		com.facebook.login.LoginManager.b().a(fragment, Arrays.asList("email"));
	}

	@Override
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Depends on initSdk having run first, because callbackManager is created only there.
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	void prepareLogout(Activity activity) {
		com.facebook.login.LoginManager.b().a();
	}

	@Override
	void loginWithFragment(BaseSdkFragment fragment) {
		if (!initSdk(fragment.getLocalizedContext())) {
			return;
		}

		// An exception while starting login is only logged, and no callback is notified in that
		// case.
		try {
			com.facebook.login.LoginManager.b().a(fragment, Arrays.asList("email"));
		} catch (Exception e) {
			Logger.logDebug("FacebookLoginHelper", "facebook start login problem");
			e.printStackTrace();
		}
	}

	@Override
	void logout(Activity activity) {
		Logger.logDebug("FacebookLoginHelper", "do logout");

		// Clears the Facebook login first and then the session held by LoginManager.
		prepareLogout(activity);
		clearLoginState();
	}

}
