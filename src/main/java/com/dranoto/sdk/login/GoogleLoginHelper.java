/*
 * Drives Google sign-in through one GoogleSignInClient, built lazily from GoogleSignInOptions.p.
 * login first takes the task from signInClient.k(). If that task yields an account it goes
 * straight to onLoginResult; otherwise login falls back to loginWithFragment, which starts the
 * intent from signInClient.i() under request code 9001. That result comes back through
 * onActivityResult. Both paths pass account.r() and account.j() to onLoginResult, and
 * cancellations or failures go out as notifyCancel or notifyError with code 100.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.util.Logger;

final class GoogleLoginHelper extends LoginHelper {

	/**
	 * Built on first use by initClient and reused by every later sign-in and sign-out call.
	 */
	private GoogleSignInClient signInClient;

	GoogleLoginHelper(LoginHelperCallback callback) {
		super(LoginManager.GOOGLE, LoginManager.GOOGLE_NAME, callback);
	}

	private void initClient(Context context) {
		// Because of the null check, the context and options from the first call are kept, and
		// contexts passed later are ignored.
		if (signInClient == null) {
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.p);
			builder.b();
			GoogleSignInOptions gso = builder.a();

			signInClient = GoogleSignIn.getClient(context, gso);
		}
	}

	@Override
	void login(final BaseSdkFragment fragment) {
		initClient(fragment.getLocalizedContext());

		final Task<GoogleSignInAccount> task = signInClient.k();

		// When task.e() is true the result is read at once. Otherwise the same handling runs later
		// in a completion listener.
		if (task.e()) {
			GoogleSignInAccount account = task.b();
			if (account != null) {
				onLoginResult(account.r(), account.j());
			} else {
				loginWithFragment(fragment);
			}
		} else {
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(Task<GoogleSignInAccount> task) {
					try {
						// getResult throws ApiException for a failed task. That case resets stored
						// login state and then, like a null account, falls through to the
						// interactive sign-in.
						GoogleSignInAccount account = task.getResult(ApiException.class);
						if (account != null) {
							onLoginResult(account.r()
									, account.j());
							return;
						}
					} catch (Throwable e) {
						notifyReset();
					}
					loginWithFragment(fragment);
				}
			});
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9001 matches the code used in loginWithFragment. Any other code returns false, so the
		// fragment passes the result to its superclass handler.
		if (requestCode == 9001) {
			if (resultCode == Activity.RESULT_CANCELED && data == null) {
				// seems to be cancel button
				notifyCancel();
				return true;
			}
			try {
				GoogleSignInAccount account = GoogleSignIn
						.getSignedInAccountFromIntent(data)
						.getResult(ApiException.class);
				Logger.logDebugDev("GoogleLoginHelper", "onActivityResult: " + account.h() + " / " + account.j() + " / " + account.r());
				onLoginResult(account.r()
						, account.j());
			} catch (Exception e) {
				final ApiException apiException;
				if (e instanceof ApiException) {
					apiException = (ApiException) e;
					// A cancellation reported as an ApiException status goes to notifyCancel
					// rather than notifyError. The fragment then re-enables the buttons instead of
					// showing an error dialog.
					if (apiException.a() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
						Logger.logDebug("GoogleLoginHelper", "google login user cancel");
						notifyCancel();
						return true;
					}
				} else {
					apiException = null;
				}
				// ApiExceptions supply their localized message, while any other exception uses its
				// toString text.
				final String message = apiException == null ? e.toString() : apiException.getLocalizedMessage();
				Logger.logWarning("GoogleLoginHelper", message);
				Logger.logWarningDev("GoogleLoginHelper", message);
				notifyError(100, message);
			}
			// Every 9001 result is consumed here, whether it ended in login, cancel or error.
			return true;
		} else {
			return false;
		}
	}

	@Override
	void prepareLogout(Activity activity) {
		initClient(activity);
		// The task from signInClient.j() is only observed for logging, and its listener is bound
		// to the given activity.
		signInClient.j().addOnCompleteListener(activity
				, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(final Task<Void> task) {
						Logger.logDebug("GoogleLoginHelper", "onComplete: logout");
					}
				});
	}

	@Override
	void loginWithFragment(final BaseSdkFragment fragment) {
		initClient(fragment.getLocalizedContext());

		Intent signInIntent = signInClient.i();
		// The result returns to the fragment's onActivityResult, which forwards it here with
		// request code 9001.
		fragment.startActivityForResult(signInIntent, 9001);
	}

	@Override
	void logout(Activity activity) {
		Logger.logDebug("GoogleLoginHelper", "do logout");
		prepareLogout(activity);
		clearLoginState();
	}
}
