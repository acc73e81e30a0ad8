/*
 * Base for the provider login helpers. A subclass obtains a platform id or token and some content
 * from its provider and passes them to onLoginResult. That method sends a server login request
 * unless the callback's onLoginComplete returns true. The server's state string decides the
 * outcome: normal logs in, withdraw offers a recovery dialog, blocked reports ERROR_BLOCK, and
 * anything else reports code 300. Confirming recovery sends a recover request, whose answer goes
 * back through handleLoginResult. Notifications go to one LoginHelperCallback and are skipped once
 * release has cleared it; release also cancels pending requests.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

public abstract class LoginHelper extends SdkGlobals {

	/**
	 * Set while a request is in flight and cleared when its response arrives or on release.
	 */
	private RequestLogin loginRequest;
	private RequestRecover recoverRequest;
	private LoginHelperCallback callback;
	private int loginType;
	private String loginTypeName;

	LoginHelper(int loginType, String loginTypeName, LoginHelperCallback callback) {
		this.loginType = loginType;
		this.loginTypeName = loginTypeName;
		this.callback = callback;
	}

	abstract void login(BaseSdkFragment fragment);

	void setCallback(LoginHelperCallback callback) {
		this.callback = callback;
	}

	protected void notifyLogin(String memberId, String memberToken) {
		// Each notify method checks callback first, because release sets it to null while network
		// responses can still arrive.
		if (callback == null) return;
		callback.onLogin(memberId, memberToken);
	}

	protected void notifyError(int errorType, String errorMessage) {
		if (callback == null) return;
		callback.onError(errorType, errorMessage);
	}

	protected void notifyCancel() {
		if (callback == null) return;
		callback.onCancel();
	}

	protected void notifyReset() {
		if (callback == null) return;
		callback.onReset();
	}

	void notifyBlocked(String errorMessage) {
		if (callback == null) return;
		callback.onError(LoginManager.ERROR_BLOCK, errorMessage);
	}

	protected void clearLoginState() {
		LoginManager.getInstance().clearSession();
	}

	protected void release() {
		callback = null;
		if (loginRequest != null) {
			loginRequest.cancel();
			loginRequest = null;
		}
		if (recoverRequest != null) {
			recoverRequest.cancel();
			recoverRequest = null;
		}
	}

	abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	void prepareLogout(Activity activity) {}
	abstract void loginWithFragment(BaseSdkFragment fragment);

	abstract void logout(Activity activity);

	/**
	 * Runs when the server login fails. Both subclass logouts also clear the LoginManager session.
	 */
	void performLogout(Activity activity) { logout(activity); }

	protected void onLoginResult(
			final String platformIdOrToken
			, final String content
	) {
		if (callback == null) return;
		// When onLoginComplete returns true the flow stops here and no server request is sent.
		if (!callback.onLoginComplete(platformIdOrToken, content)) {
			requestLogin(platformIdOrToken, content);
		}
	}

	void resumeLogin(BaseSdkFragment foreground) {
		// resumeLogin goes through login, which may reuse an existing provider session. startLogin
		// always opens the provider's screen through loginWithFragment.
		if (callback != null) callback.onStart();
		login(foreground);
	}

	void startLogin(BaseSdkFragment foreground) {
		if (callback != null) callback.onStart();
		loginWithFragment(foreground);
	}

	String getTypeName() {
		return loginTypeName;
	}

	int getType() {
		return loginType;
	}

	void requestLogin(String platformIdOrToken, final String content) {
		// A newer request replaces this field, so the listener clears it only when the response
		// belongs to the current request.
		loginRequest = new RequestLogin(getTypeName(), platformIdOrToken, content);
		loginRequest.send(new Request.OnRequestListener<RequestLogin>() {
			@Override
			public void onFailure(final RequestLogin request) {
				if (loginRequest == request) {
					loginRequest = null;
				}
				// Code 0 marks a network failure: the fragment shows a network dialog and keeps
				// the stored state.
				notifyError(0, null); // network problem
			}

			@Override
			public void onSuccess(final RequestLogin request) {
				if (loginRequest == request) {
					loginRequest = null;
				}
				// A failed result or missing data logs out of the provider and shows the server's
				// message with its result code through onErrorWithDialog.
				if (!request.isSuccess() || request.getData() == null) {
					performLogout(LoginManager.getInstance().getCurrentActivity());
					if (callback == null) return;
					callback.onErrorWithDialog(request.getResult(), request.getMessage());
				} else {
					handleLoginResult(request.getData().getState(), request.getData().getUserToken(), request.getData().getAccountId(), request.getData().getReason(), request.getData().isReturnable());
					if (request.getMessage() != null) {
						Logger.logDebug("LoginHelper", "onLogin Error Response: " + request.getMessage());
					}
				}
			}
		});
	}

	void handleLoginResult(
			String loginResultStatus
			, String userToken
			, String accountId
			, String blockReason
			, boolean returnable) {
		// The comparison ignores case, so "BLOCKED" also matches. A null status reaches the last
		// branch and reports code 300 with a null message.
		if ("normal".equalsIgnoreCase(loginResultStatus)) {
			notifyLogin(accountId, userToken);
		} else if ("withdraw".equalsIgnoreCase(loginResultStatus)) {
			// States other than normal call only prepareLogout, which leaves LoginManager's
			// session untouched.
			prepareLogout(LoginManager.getInstance().getCurrentActivity());
			showRecoverDialog(returnable, userToken);
		} else if ("blocked".equalsIgnoreCase(loginResultStatus)) {
			prepareLogout(LoginManager.getInstance().getCurrentActivity());
			notifyBlocked(blockReason);
		} else {
			prepareLogout(LoginManager.getInstance().getCurrentActivity());
			notifyError(300, loginResultStatus);
		}
	}

	void showRecoverDialog(final boolean returnable, final String userToken) {
		DialogHelper.showWithdrawLoginDialog(
				LoginManager.getInstance().getCurrentActivity()
				, returnable
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any button other than the positive one reports ERROR_WITHDRAW, which the
						// fragment handles by closing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							recoverRequest = new RequestRecover(userToken);
							recoverRequest.send(new Request.OnRequestListener<RequestRecover>() {
								@Override
								public void onFailure(final RequestRecover request) {
									if (recoverRequest == request) {
										recoverRequest = null;
									}
									notifyError(0, null); // network problem
								}

								@Override
								public void onSuccess(final RequestRecover request) {
									if (recoverRequest == request) {
										recoverRequest = null;
									}
									if (!request.isSuccess() || request.getData() == null) {
										if (callback == null) return;
										callback.onErrorWithDialog(request.getResult(), request.getMessage());
									} else {
										// returnable is passed as false, so a second withdraw
										// answer shows the dialog with returnable false.
										handleLoginResult(request.getData().getState(), request.getData().getUserToken(), request.getData().getAccountId(), request.getData().getReason(), false);
									}
								}
							});
						} else {
							notifyError(LoginManager.ERROR_WITHDRAW, null);
						}
					}
				});
	}

	/**
	 * Each method returns a boolean, but only onLoginComplete's value is read, in onLoginResult.
	 */
	abstract static class LoginHelperCallback {
		abstract boolean onStart();
		abstract boolean onCancel();
		abstract boolean onError(int errorCode, String message);
		abstract boolean onReset();
		abstract boolean onLogin(String memberId, String memberToken);
		abstract boolean onLoginComplete(String platformId, String email);
		abstract boolean onErrorWithDialog(int errorCode, String message);
	}
}
