/*
 * Handles SDK login, logout and withdrawal. login() checks that the game information is loaded,
 * remembers the activity weakly and shows LoginFragment. Platform helpers report back through
 * reportLogin and reportError, which update the session token, user id and stored login type, then
 * forward to the registered LoginStateCallback. isLogin depends only on whether a session token is
 * present. Helpers are cached by login type in a SparseArray, so each type reuses one instance and
 * only its callback is replaced.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.GameFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

import java.lang.ref.WeakReference;

class SdkLoginManager extends LoginManager {

	/**
	 * Optional; every notification checks it for null first.
	 */
	private LoginStateCallback loginStateCallback;
	/**
	 * Weak, so getCurrentActivity returns null before the first login() and after the activity is
	 * collected.
	 */
	private WeakReference<Activity> activityRef;
	private SparseArray<LoginHelper> helpers = new SparseArray<>();

	@Override
	void reportLogin(int type, String memberId, String memberToken) {
		// The diagnostic log is sent only when this flag bit is set; the same pattern gates the
		// other SDKLog sends.
		if (GameFlags.hasFlag(4096)) {
			new SDKLog.Builder(4096, "onLogin")
					.put("type", type)
					.build()
					.send(null);
		}

		// 최초 로그인일 때
		if (SdkGlobals.getPreferences().isFirstLogin()) {
			// The first login clears the flag and emits only First_Login; Facebook and Firebase
			// login events go out on later logins only.
			SdkGlobals.getPreferences().clearFirstLogin();
			PangSdk.getInstance().notifyEvent("First_Login", null);
		} else {
			// 페이스북 로깅용 로그인 이벤트 보내기
			if (FacebookSdk.s()) {
				AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(PangApplication.getApplication());
				appEventsLogger.logEvent("Login", null);
			}
			try {
				// Firebase errors are caught and logged so they cannot stop the session update
				// below.
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentActivity());
				firebaseAnalytics.logEvent("login", null);
			} catch (Exception e) {
				Logger.logError("LoginManager", "firebase logEvent login fail.");
				e.printStackTrace();
			}
		}

		// Token and user id are stored before onLogin runs, so isLogin already returns true inside
		// the callback.
		storeToken(memberToken);
		SdkGlobals.getSdkState().setUserId(memberId);
		SdkGlobals.getPreferences().setLoginType(type);
		if (loginStateCallback != null) {
			loginStateCallback.onLogin(memberToken);
		}
		SdkGlobals.getSdkState().requestGoogleAdId();
	}

	@Override
	void reportError(String platformName, int code, String reason) {
		// For example, platform "naver" and reason "cancel" give "login fail [naver, cancel]",
		// which is both logged and passed to onError.
		String mesg = "login fail [" + platformName + ", " + reason + "]";
		Logger.logDebug("LoginManager", mesg);

		if (GameFlags.hasFlag(8192)) {
			new SDKLog.Builder(8192, "onLoginError")
					.put("platformName", platformName)
					.put("code", code)
					.put("reason", reason)
					.build()
					.send(null);
		}

		if (loginStateCallback != null) {
			loginStateCallback.onError(code, mesg);
		}
	}

	void storeToken(String token) {
		SdkGlobals.getSdkState().setSessionToken(token);
	}

	@Override
	Activity getCurrentActivity() {
		return activityRef == null ? null : activityRef.get();
	}

	@Override
	int getLoginType() {
		return SdkGlobals.getPreferences().getLoginType();
	}

	@Override
	void clearSession() {
		// A null token makes isLogin false; the login type is reset to NONE so a later logout()
		// returns early.
		storeToken(null);
		SdkGlobals.getPreferences().setLoginType(NONE);
		if (loginStateCallback != null) {
			loginStateCallback.onLogout();
		}
	}

	@Override
	public boolean isLogin() {
		return SdkGlobals.getSdkState().getSessionToken() != null;
	}

	@Override
	public void login(final Activity activity, int type) {
		// 초기화 전에는 로그인 불가
		if (SdkGlobals.getSdkState().getGameInfo() == null) {
			// Without game information, the user gets a dialog and nothing is logged or shown.
			DialogHelper.createDialog()
					.setMessage(R.string.dialog_need_init_first_msg)
					.setPositiveButton(android.R.string.ok)
					.show(activity);
			return;
		}

		if (GameFlags.hasFlag(2)) {
			new SDKLog.Builder(2, "login")
					.put("type", type)
					.put("keyHash", AppUtils.getSigningHash(activity))
					.build()
					.send(null);
		}

		// Type 0 still sends the diagnostic log above but opens no login fragment.
		if (type == 0) {
			return;
		}

		// Stored before the fragment is shown so helpers can reach the activity through
		// getCurrentActivity.
		activityRef = new WeakReference<>(activity);
		BaseSdkFragment fragment = LoginFragment.newInstance(activity, type);
		fragment.show(activity);
	}

	@Override
	public void logout(Activity activity) {
		int loginType = SdkGlobals.getPreferences().getLoginType();
		if (loginType == NONE) {
			return;
		}

		// Passes a null callback, so an already cached helper has its callback set to null here.
		LoginHelper helper = createHelper(loginType, null);
		helper.performLogout(activity);
	}

	@Override
	public void setLoginStateCallback(LoginStateCallback loginStateCallback) {
		this.loginStateCallback = loginStateCallback;
	}

	@Override
	public void showLogoutDialog(final Activity activity) {
		DialogHelper.createDialog()
				.setMessage(R.string.dialog_logout_ask_msg)
				.setPositiveButton(R.string.logout)
				.setNegativeButton(android.R.string.cancel)
				.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							logout(activity);
						}
					}
				})
				.show(activity);
	}

	@Override
	public void showWithdrawDialog(final Activity activity, final OnWithdrawCallback callback) {
		DialogHelper.createDialog()
				.setTitle(R.string.withdraw_account)
				.setMessage(R.string.dialog_withdraw_ask_msg)
				.setPositiveButton(R.string.withdraw_account)
				.setNegativeButton(android.R.string.cancel)
				.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							withdraw(activity, callback);
						}
					}
				})
				.show(activity);
	}

	@Override
	public void withdraw(final Activity activity, final OnWithdrawCallback callback) {
		new Withdraw(false).send(new Request.OnRequestListener<Withdraw>() {
			@Override
			public void onFailure(Withdraw response) {
				// Transport failures reach onError with the response's result code and message,
				// and the session is left unchanged.
				callback.onError(response.getResult(), response.getMessage());
			}

			@Override
			public void onSuccess(Withdraw response) {
				// A refused request reaches onError with the server's code and message. The session
				// stays in place then, or when the callback returns true.
				if (!response.isSuccess()) {
					callback.onError(response.getResult(), response.getMessage());
				}
				if (response.isSuccess() && !callback.onWithdraw()) {
					logout(activity);
				}
			}
		});
	}

	@Override
	LoginHelper createHelper(int loginType, LoginHelper.LoginHelperCallback callback) {
		// Reuses the helper cached for this type if one exists.
		LoginHelper helper = helpers.get(loginType);
		if (helper == null) {
			// A type not listed below leaves helper null, which is cached and returned as null.
			switch (loginType) {
				case GOOGLE:
					helper = new GoogleLoginHelper(callback);
					break;
				case FACE_BOOK:
					helper = new FacebookLoginHelper(callback);
					break;
				case NAVER:
					helper = new NaverLoginHelper(callback);
					break;
			}
			helpers.put(loginType, helper);
		} else {
			// A reused helper takes the new callback, so results go to the latest caller.
			helper.setCallback(callback);
		}
		return helper;
	}
}
