/*
 * Hosts the login screen, whose layout is chosen by the theme. With a saved login type it resumes
 * through that provider's helper; otherwise it shows provider buttons, and each click creates a
 * helper through LoginManager and starts its interactive flow. One LoginHelperCallback, built in
 * createView, turns helper events into UI changes: a loading overlay, the button enable state,
 * dialogs chosen by error code, and dismissal on success. On reset, and on any error except
 * network code 0, it clears the saved login type, user id and session token. Activity results go
 * to the current helper first, and destroying the view hides the overlay and releases the helper.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.view.FragmentContainerView;
import com.dranoto.sdk.view.LoginSelectView;

public class LoginFragment extends BaseSdkFragment {

	static LoginFragment newInstance(Activity activity, int loginButtons) {
		// The button selection is stored on whatever instance FragmentHelper.getOrCreateFragment
		// returns.
		LoginFragment fragment = FragmentHelper.getOrCreateFragment(activity, LoginFragment.class);
		fragment.loginButtons = loginButtons;
		return fragment;
	}

	private LoginHelper.LoginHelperCallback loginCallback;
	private LoginSelectView loginSelectView;
	private FragmentContainerView loadingView;
	private LoginHelper loginHelper;
	private View closeButton;
	private View loginSelectLayout;
	/**
	 * Passed unchanged to LoginSelectView.setButtons in showButtons.
	 */
	private int loginButtons;

	private void loginWithFacebook() {
		// Each click replaces loginHelper, so the callbacks' getType and getTypeName always
		// describe the most recently chosen provider.
		loginHelper = LoginManager.getInstance().createHelper(LoginManager.FACE_BOOK, loginCallback);
		loginHelper.startLogin(this);
	}

	private void loginWithGoogle() {
		loginHelper = LoginManager.getInstance().createHelper(LoginManager.GOOGLE, loginCallback);
		loginHelper.startLogin(this);
	}

	private void loginWithNaver() {
		loginHelper = LoginManager.getInstance().createHelper(LoginManager.NAVER, loginCallback);
		loginHelper.startLogin(this);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

		TypedValue outValue = new TypedValue();
		// The layout resource comes from the theme attribute layout_login, so the theme decides
		// which layout is inflated.
		inflater.getContext().getTheme().resolveAttribute(R.attr.layout_login, outValue, true);
		View frameView = inflater.inflate(outValue.resourceId, group, false);

		closeButton = frameView.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		loginSelectLayout = frameView.findViewById(R.id.loginSelectLayout);
		loginSelectView = frameView.findViewById(R.id.loginSelect);
		// Every method here returns false. For onLoginComplete, false tells
		// LoginHelper.onLoginResult to go on and send the server login request.
		loginCallback = new LoginHelper.LoginHelperCallback() {
			@Override
			boolean onCancel() {
				// Re-enables the buttons that onStart disabled and removes the overlay, and the
				// fragment stays open.
				loginSelectView.setEnabled(true);
				hideLoading();
				Logger.logDebug("LoginFragment", "onCancel: login");
				return false;
			}

			@Override
			boolean onError(final int code, final String errorMessage) {
				hideLoading();
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dismiss();
					}
				};
				// Codes 100 and 300 show the same generic message and 120 has its own.
				// ERROR_WITHDRAW closes without a dialog. Any unlisted code shows nothing, but the
				// state is still cleared and the error reported.
				switch (code) {
					case 0: // Network error (not api error)
						DialogHelper.showNetworkError(getActivity(), listener);
						break;
					case 100:
						DialogHelper.createDialog()
								.setMessage(R.string.dialog_login_error_msg)
								.setButtonListener(listener)
								.show(getActivity());
						break;
					case 120:
						DialogHelper.createDialog()
								.setMessage(R.string.dialog_login_error_msg_mission_value)
								.setButtonListener(listener)
								.show(getActivity());
						break;
					case 300:
						DialogHelper.createDialog()
								.setMessage(R.string.dialog_login_error_msg)
								.setButtonListener(listener)
								.show(getActivity());
						break;
					case LoginManager.ERROR_WITHDRAW:
						dismiss();
						break;

					case LoginManager.ERROR_BLOCK:
						DialogHelper.createDialog()
								.setTitle(R.string.account_block)
								.setMessage(errorMessage)
								.setButtonListener(listener)
								.show(getActivity());
						break;
				}
				// Network code 0 keeps the stored session, while every other code, including 400
				// and 500, clears it.
				if (code != 0) {
					getPreferences().setLoginType(LoginManager.NONE);
					getSdkState().setUserId(null);
					getSdkState().setSessionToken(null);
				}

				// loginHelper is read when the error arrives, so the report names the provider of
				// the latest helper.
				LoginManager.getInstance().reportError(loginHelper.getTypeName(), code, errorMessage);
				return false;
			}

			@Override
			boolean onLogin(String memberId, String memberToken) {
				// The screen closes before LoginManager receives the member id and token.
				dismiss();
				LoginManager.getInstance().reportLogin(loginHelper.getType(), memberId, memberToken);
				return false;
			}

			@Override
			boolean onReset() {
				getPreferences().setLoginType(LoginManager.NONE);
				getSdkState().setUserId(null);
				getSdkState().setSessionToken(null);
				return false;
			}

			@Override
			boolean onErrorWithDialog(final int errorCode, final String errorMessage) {
				// Unlike onError, the report to LoginManager waits until the dialog button is
				// pressed.
				DialogHelper.createDialog()
						.setMessage(errorMessage)
						.setButtonListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								LoginManager.getInstance().reportError(loginHelper.getTypeName(), errorCode, errorMessage);
								dismiss();
							}
						})
						.show(getActivity());
				return false;
			}

			@Override
			boolean onLoginComplete(final String platformUuid, final String email) {
				// For Facebook the overlay first appears here, since onStart skips it for that
				// provider. The platform id and email go only to logDebugDev.
				showLoading();
				Logger.logDebugDev("LoginFragment", "onLogin: type=" + loginHelper.getTypeName() + " / id=" + platformUuid + " / email=" + email);
				Logger.logDebug("LoginFragment", "onLogin: type=" + loginHelper.getTypeName());
				return false;
			}

			@Override
			boolean onStart() {
				loginSelectView.setEnabled(false);
				// A Facebook login shows no overlay until onLoginComplete, and a null helper shows
				// it at once.
				if (loginHelper == null || loginHelper.getType() != LoginManager.FACE_BOOK) {
					showLoading();
				}
				return false;
			}
		};

		return frameView;
	}

	void hideLoading() {
		// The overlay view is fetched from the activity on first use and cached. If getOrCreate
		// returns null, this call does nothing.
		if (loadingView == null) {
			loadingView = FragmentContainerView.getOrCreate(getActivity());
		}
		if (loadingView != null) {
			loadingView.hideProgress();
		}
	}

	void showButtons() {
		loginSelectLayout.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		loginSelectView.setButtons(loginButtons);
		loginSelectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int id = v.getId();
				if (id == R.id.loginGoogle) {
					loginWithGoogle();
				} else if (id == R.id.loginFaceBook) {
					loginWithFacebook();
				} else if (id == R.id.loginNaver) {
					loginWithNaver();
				}
			}
		});
		loginSelectView.setEnabled(true);
	}

	void showLoading() {
		if (loadingView == null) {
			loadingView = FragmentContainerView.getOrCreate(getActivity());
		}
		if (loadingView != null) {
			loadingView.showProgress();
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final int loginType = LoginManager.getInstance().getLoginType();
		// A saved type resumes through the helper's login method without showing buttons, and NONE
		// shows the provider buttons.
		if (loginType != LoginManager.NONE) {
			showLoading();
			loginHelper = LoginManager.getInstance().createHelper(loginType, loginCallback);
			loginHelper.resumeLogin(this);
		} else {
			showButtons();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result goes to the default handling if no helper exists or the helper does not claim
		// it.
		if (loginHelper == null || !loginHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideLoading();
		if (loginHelper != null) {
			// release clears the helper's callback and cancels pending server requests, so late
			// responses do not reach this view.
			loginHelper.release();
		}
	}
}
