/*
 * Signs the user in with Naver. Client credentials come from the game information in the SDK state
 * and initialize the OAuth client. If a usable token is already stored, the profile is fetched
 * straight away. Otherwise the Naver login activity starts, and its outcome reaches LoginHandler,
 * which starts FetchProfileTask on success or reports a cancel or an error. FetchProfileTask calls
 * the profile API off the main thread and passes the id and email to onLoginResult, or reports an
 * error. initOAuth must succeed before oauthLogin or loginHandler is used.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

final class NaverLoginHelper extends LoginHelper {

	/**
	 * Set only by initOAuth; null until the first successful initialization.
	 */
	private OAuthLogin oauthLogin;
	/**
	 * Rebuilt on each initOAuth, so it is bound to the activity of the latest login attempt.
	 */
	private OAuthLoginHandler loginHandler;

	private static final class LoginHandler extends OAuthLoginHandler {

		private NaverLoginHelper owner;
		/**
		 * Held weakly; if the activity has been collected, run drops the result without notifying
		 * anyone.
		 */
		private WeakReference<Activity> activityRef;

		private LoginHandler(NaverLoginHelper owner, Activity activity) {
			this.owner = owner;
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run(boolean success) {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (success) {
				new FetchProfileTask().execute(owner);
			} else {
				// A user cancel is sent to notifyCancel rather than notifyError, so the caller can
				// tell the two apart.
				OAuthErrorCode errorCode = owner.oauthLogin.getLastErrorCode(activity);
				if (errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
					owner.notifyCancel();
				} else {
					String errorCodeStr = errorCode.getCode();
					String errorDesc = owner.oauthLogin.getLastErrorDesc(activity);
					// The message joins the Naver code and description as "code / description".
					owner.notifyError(100, errorCodeStr + " / " + errorDesc);
				}
			}
		}
	}
	/**
	 * Api를 이용해 로그인한 사용자의 프로필 정보를 요청
	 */
	private static final class FetchProfileTask extends AsyncTask<NaverLoginHelper, Void, String> {

		private NaverLoginHelper owner;
		private String userId;
		private String email;

		/**
		 * Fields set in doInBackground are read in onPostExecute, which AsyncTask runs on the main
		 * thread after the background work completes.
		 */
		private boolean hasValidProfile;

		@Override
		protected String doInBackground(NaverLoginHelper... params) {
			owner = params[0];

			OAuthLogin naver = OAuthLogin.getInstance();
			// Takes the activity from the login manager's weak reference, which login() sets
			// before the login fragment is shown.
			Activity activity = LoginManager.getInstance().getCurrentActivity();
			String accessToken = naver.getAccessToken(activity);
			Logger.logDebugDev("NaverLoginHelper", "doInBackground");

			String profileApiUrl = "https://openapi.naver.com/v1/nid/me";
			String content = OAuthLogin.getInstance().requestApi(activity, accessToken, profileApiUrl);
			// A null response skips parsing; onPostExecute reports it as "content is null".
			if (content == null) {
				return null;
			}

			try {
				JSONObject loginResult = new JSONObject(content);
				// On any message other than "success", the stored token is deleted so the next
				// login() does not reuse it, and the raw response is returned for the error
				// report.
				if (!"success".equals(loginResult.getString("message"))) {
					OAuthLogin.getInstance().logoutAndDeleteToken(activity);
					return content;
				}
				JSONObject response = loginResult.getJSONObject("response");
				userId = response.getString("id");
				email = response.getString("email");
			} catch (JSONException e) {
				OAuthLogin.getInstance().logoutAndDeleteToken(activity);
				e.printStackTrace();
				return content;
			}

			// Both values must be non-empty; for example, an id with an empty email leaves this
			// false and reports error 120 with the raw response.
			hasValidProfile = !(TextUtils.isEmpty(userId) || TextUtils.isEmpty(email));

			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.logDebugDev("NaverLoginHelper", "onPostExecute: " + result);
			if (result == null) {
				owner.notifyError(100, "content is null");
				return;
			}
			if (hasValidProfile) {
				owner.onLoginResult(userId, email);
			} else {
				owner.notifyError(120, result);
			}
		}
	}

	NaverLoginHelper(LoginHelper.LoginHelperCallback callback) {
		super(LoginManager.NAVER, LoginManager.NAVER_NAME, callback);
	}

	private boolean initOAuth(Activity activity) {
		GetGameInformation.Data.NaverAuthValueObject auth = SdkGlobals.getSdkState().getGameInfo().getNaver();
		if (auth == null) {
			notifyError(100, "init fail.");
			return false;
		}
		String clientId = auth.getClientId();
		String clientSecret = auth.getClientSecret();
		String clientName = auth.getClientName();

		if (clientId == null || clientSecret == null || clientName == null) {
			notifyError(100, "init fail.");
			return false;
		}

		oauthLogin = OAuthLogin.getInstance();
		oauthLogin.init(activity, clientId, clientSecret, clientName);
		loginHandler = new LoginHandler(this, activity);
		return true;
	}

	@Override
	void login(BaseSdkFragment fragment) {
		// initOAuth has already reported the failure; notifyReset follows it.
		if (!initOAuth(fragment.getActivity())) {
			notifyReset();
			return;
		}

		// OK state means a token is stored, so the Naver login screen is skipped.
		boolean logined = OAuthLoginState.OK.equals(OAuthLogin.getInstance().getState(fragment.getActivity()));
		if (logined) {
			new FetchProfileTask().execute(this);
		} else {
			// Reset is sent before the login activity starts, then the outcome arrives through
			// loginHandler.
			notifyReset();
			loginWithFragment(fragment);
		}
	}

	@Override
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for every request, since the Naver result comes back through loginHandler.
		return false;
	}

	@Override
	void prepareLogout(Activity activity) {
		// Logs out with the application context rather than the passed activity.
		OAuthLogin.getInstance().logout(PangApplication.getApplication());
	}

	@Override
	void loginWithFragment(BaseSdkFragment fragment) {
		// Initializes again on each call so the handler holds the fragment's current activity.
		if (!initOAuth(fragment.getActivity())) {
			return;
		}

		oauthLogin.startOauthLoginActivity(fragment.getActivity(), loginHandler);
	}

	@Override
	void logout(Activity activity) {
		Logger.logDebug("NaverLoginHelper", "do logout");
		prepareLogout(activity);
		// Clears the base login state only after the Naver logout call.
		clearLoginState();
	}
}
