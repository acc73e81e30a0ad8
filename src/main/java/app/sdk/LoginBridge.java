/*
 * Connects the game to LoginManager. setLoginStateCallback2 installs one listener, login2 stores a
 * request id and starts login, and the listener answers the game with that stored id. logout and
 * withdraw only open the manager's dialogs. Logout results come back through the same listener,
 * but withdrawal results are only logged.
 */
package app.sdk;

import android.util.Log;

import com.dranoto.sdk.login.LoginManager;

import org.cocos2dx.cpp.AppActivity;

public class LoginBridge
{


    /**
     * This is a single shared field. Each login2 call overwrites it, and the listener reads it
     * only when a result arrives, so two overlapping logins both report the later id. It is 0
     * until the first login2.
     */
    public static int loginRequestId;

    /**
     * Must run before login2, because login results reach the game only through this listener.
     */
    public static void setLoginStateCallback2()
    {
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            /**
             * Currently logged out.
             */
            @Override
            public void onLogout() {
                Log.d("legend","Logout Completed");
                AppActivity.onLogout();
            }

            /**
             * Currently logged in.
             *
             * @param accessToken The access token.
             */
            @Override
            public void onLogin(String accessToken) {
                Log.d("legend","Login Completed");
                // After the game is told, the saved push setting and language index are sent to
                // PangSdk, so both follow every successful login.
                AppActivity.onLoginSuccess(loginRequestId, accessToken,"");
                PangSdkBridge.updatePushSettings();
                PangSdkBridge.applyLanguage();
            }

            /**
             * Error in login state or session.
             *
             * @param errorCode      Error code.
             * @param errorMessage   Error message.
             */
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d("legend","Login Error(error:"+errorCode+","+errorMessage+")");
                // Only the numeric code reaches the game; errorMessage is logged and nothing more.
                AppActivity.onLoginFailed(loginRequestId, errorCode);
            }
        });

    }

    public static void login2(int requestId)
    {
        Log.d("legend","login: "+requestId);

        loginRequestId = requestId;

        LoginManager.getInstance().login(
            AppActivity.activity,
            3
        );
    }

    public static void logout()
    {
        Log.d("legend","logout");

        LoginManager.getInstance().showLogoutDialog(AppActivity.activity);
    }

    public static void withdraw()
    {
        Log.d("legend","withdraw");

        // Withdrawal results are only logged, and AppActivity is not told of success or error.
        // onWithdraw always returns false.
        LoginManager.getInstance().showWithdrawDialog(
                AppActivity.activity,
                new LoginManager.OnWithdrawCallback() {
                    /**
                     * Withdrawal successful.
                     */
                    @Override
                    public boolean onWithdraw() {

                        Log.d("legend","withdraw successful");

                        return false;
                    }

                    /**
                     * Withdrawal error.
                     *
                     * @param errorCode    Error code
                     * @param errorMessage Error Message
                     */
                    @Override
                    public void onError(int errorCode, String errorMessage) {

                        Log.d("legend","withdraw error: "+errorCode+","+errorMessage);


                    }
                }
        );
    }
}
