/*
 * Holds the login type codes, provider names and error codes shared by the login classes, together
 * with a singleton created on first use. The singleton is an SdkLoginManager. Every instance
 * method here is a default that returns false, null or NONE, or does nothing, and SdkLoginManager
 * can override them.
 */
package com.dranoto.sdk.login;

import android.app.Activity;

import com.dranoto.sdk.util.SdkGlobals;

public class LoginManager extends SdkGlobals {

	// Login Type
	public static final int NONE		= 0;
	/**
	 * These codes are stored as the saved login type and passed to createHelper, and NONE means no
	 * saved login.
	 */
	public static final int GOOGLE		= 1;
	public static final int FACE_BOOK	= 2;
	public static final int NAVER		= 4;
	
	public static final String GUEST_NAME = "guest";
	public static final String GOOGLE_NAME = "google";
	public static final String FACE_BOOK_NAME = "facebook";
	public static final String NAVER_NAME = "naver";

	/**
	 * Delivered through LoginHelperCallback.onError: 400 when account recovery is declined, 500
	 * for a blocked account state.
	 */
	public static final int ERROR_WITHDRAW = 400;
	public static final int ERROR_BLOCK = 500;

	private static class InstanceHolder {
		/**
		 * The holder class defers construction until the first getInstance call, and class
		 * initialization makes that thread-safe.
		 */
		private static final LoginManager INSTANCE = new SdkLoginManager();
	}

	public static LoginManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	protected LoginManager() {
	}

	public boolean isLogin() {
		return false;
	}

	public void login(Activity activity, int buttons) {
	}

	public void logout(final Activity activity) {

	}

	LoginHelper createHelper(int loginType, LoginHelper.LoginHelperCallback callback) {
		// LoginFragment calls methods on the returned helper immediately, so an implementation has
		// to return a helper for every type it offers.
		return null;
	}

	void reportLogin(int loginType, String memberId, String memberToken) {}
	void reportError(String loginType, int errorCode, String errorMessage) {}

	Activity getCurrentActivity() { return null; }
	int getLoginType() { return LoginManager.NONE; }

	public void showLogoutDialog(final Activity activity) {
	}

	void clearSession() {
	}

	public void showWithdrawDialog(Activity activity, final OnWithdrawCallback callback) {
	}

	public void withdraw(final Activity activity, final OnWithdrawCallback callback) {
	}

	public void setLoginStateCallback(final LoginStateCallback callback) {
	}


	public static abstract class LoginStateCallback {
		public abstract void onLogin(String memberToken);
		public abstract void onError(int code, String errorMessage);
		public abstract void onLogout();
	}

	public interface OnWithdrawCallback {
		boolean onWithdraw();
		void onError(int code, String errorMessage);
	}
}
