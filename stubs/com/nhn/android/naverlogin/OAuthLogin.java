// Stand-in for the Naver login SDK (plain stand-in, not the real library). The account a player logs in
// with is handed in by the example or a test (nextSignIn / nextCancel / nextFailure); the login hands the
// outcome to the OAuthLoginHandler, keeps an access token for the account in the app's SharedPreferences,
// and the profile API is answered locally from that account, in the profile API's JSON shape.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthLogin {

    private static final String PREFS = "standin.naver.oauth";
    private static final String PROFILE_API_URL = "https://openapi.naver.com/v1/nid/me";

    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private static String[] nextAnswer;
    private static OAuthErrorCode nextErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
    private static String nextErrorDesc;

    private volatile String clientId;
    private volatile Context appContext;
    private volatile OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private volatile String lastErrorDesc;

    private OAuthLogin() {
    }

    /** The player logs in with this account on the next login. */
    public static synchronized void nextSignIn(String id, String email) {
        nextAnswer = new String[] {id, email};
    }

    /** The player cancels the next login. */
    public static synchronized void nextCancel() {
        nextAnswer = null;
        nextErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
        nextErrorDesc = "user cancel";
    }

    /** The next login fails with this description. */
    public static synchronized void nextFailure(String description) {
        nextAnswer = null;
        nextErrorCode = OAuthErrorCode.SERVER_ERROR;
        nextErrorDesc = description;
    }

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** The given context, or the one from init when it is null. */
    private SharedPreferences prefs(Context context) {
        return (context != null ? context.getApplicationContext() : appContext).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the client id is kept; the secret and name are ignored and never checked.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.appContext = context.getApplicationContext();
        this.clientId = clientId;
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return prefs(context).getString("access_token", null) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    /** Logs in with the handed-in account (none handed in: the player cancels) and runs the handler. */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final String[] account;
        final OAuthErrorCode errorCode;
        final String errorDesc;
        synchronized (OAuthLogin.class) {
            account = nextAnswer;
            errorCode = nextErrorCode;
            errorDesc = nextErrorDesc;
            nextAnswer = null;
            nextErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
            nextErrorDesc = "user cancel";
        }
        // No login screen opens; the handed-in account is taken as the login, where the SDK opens
        // its login activity.
        if (account != null) {
            prefs(activity).edit()
                    .putString("access_token", UUID.randomUUID().toString())
                    .putString("id", account[0])
                    .putString("email", account[1])
                    .commit();
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = null;
        } else {
            lastErrorCode = errorCode;
            lastErrorDesc = errorDesc;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.run(account != null);
            }
        });
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    /** The profile API, answered from the account the token was granted for; other URLs get null. */
    public String requestApi(Context context, String accessToken, String url) {
        if (!PROFILE_API_URL.equals(url)) {
            return null;
        }
        // No network request is made; the SDK sends one with the token and returns the response
        // body.
        SharedPreferences prefs = prefs(context);
        try {
            JSONObject answer = new JSONObject();
            if (accessToken == null || !accessToken.equals(prefs.getString("access_token", null))) {
                answer.put("resultcode", "024");
                answer.put("message", "Authentication failed");
            } else {
                answer.put("resultcode", "00");
                answer.put("message", "success");
                answer.put("response", new JSONObject()
                        .put("id", prefs.getString("id", null))
                        .put("email", prefs.getString("email", null)));
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logout(Context context) {
        prefs(context).edit().clear().commit();
    }

    public void logoutAndDeleteToken(Context context) {
        // Same as logout here; the SDK also asks the server to revoke the token.
        prefs(context).edit().clear().commit();
    }
}
