/*
 * Runs the login, logout and withdraw flows of the SDK against the stub API server. Each test
 * checks three things together: the callback the game last received, the session in the shared
 * state with the login_type in the config preferences, and the calls the server saw. Platform
 * sign-ins are scripted with commands such as google, facebook and naver before the matching
 * button on the login fragment is tapped. freshSignIn resets the state that outlives a single
 * test, so the first login of each test sets up its helpers anew. Server calls and analytics
 * events are then compared only within the test that made them.
 */
package com.dranoto.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.dranoto.sdk.GameTestBase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import apistub.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

public class LoginTest extends GameTestBase {

    /** The login manager and the Facebook stand-in live for the JVM: each test starts with no helper and no Facebook set-up. */
    @Before
    public void freshSignIn() throws Exception {
        // Replaces the manager's helpers with an empty SparseArray by reflection, so no platform
        // helper from an earlier test is reused.
        Field helpers = SdkLoginManager.class.getDeclaredField("helpers");
        helpers.setAccessible(true);
        helpers.set(LoginManager.getInstance(), new SparseArray<LoginHelper>());
        Field context = FacebookSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // A null target works because the field is static, and it leaves FacebookSdk with no
        // application context.
        context.set(null, null);
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        // Every login in the test reports to the game through the callback registered here.
        run("LoginBridge.setLoginStateCallback2");
    }

    private void google(int requestId, String id) {
        // The login request comes first, so the login fragment is up when the queued Google answer
        // is used by the tap.
        run("LoginBridge.login2 " + requestId, "google " + id + " " + id + "@example.com", "tap loginGoogle");
    }

    private static String lastCall() {
        return calls().get(calls().size() - 1);
    }

    private static int loginType() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getInt("login_type", 0);
    }

    private List<String> paths() {
        return game.server.getCalls().stream().map(c -> c.path).collect(Collectors.toList());
    }

    private ApiServer.Call lastCallTo(String path) {
        List<ApiServer.Call> found = game.server.getCalls().stream().filter(c -> c.path.equals(path)).collect(Collectors.toList());
        // Throws IndexOutOfBoundsException when the server never saw the path, since found is then
        // empty.
        return found.get(found.size() - 1);
    }

    private static boolean logged(String message) {
        // Matches whole messages under the legend tag, which is how the withdraw outcomes are
        // checked.
        return ShadowLog.getLogsForTag("legend").stream().anyMatch(l -> l.msg.equals(message));
    }

    private static boolean googleSignedIn() {
        return GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.p).k().e();
    }

    private void assertLoggedIn(int requestId, String accountId, int type) {
        // The success callback carries the request id, the session token and an empty last
        // argument, so the token is already stored when the game hears of it.
        assertEquals("AppActivity.onLoginSuccess(" + requestId + ", " + state().getSessionToken() + ", )", lastCall());
        // The stub server issues session tokens that start with ut-.
        assertTrue(state().getSessionToken().startsWith("ut-"));
        assertEquals(accountId, state().getUserId());
        assertEquals(type, loginType());
        assertEquals("none", game.screen());
    }

    @Test
    public void loginWithEachPlatformStoresTheSessionAndTellsTheGame() throws Exception {
        // Before startSdk, a login only shows a not-ready message, and dismissing it sends no
        // callback to the game.
        run("LoginBridge.login2 1");
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [The SDK is not ready yet."));
        run("tap buttonPositive");
        assertTrue(calls().isEmpty());

        startSdk();
        // Push off and language 1 are read after the login and sent to the server. Calls and
        // events are cleared so that only this login's traffic is compared.
        run("pref SettingPush false", "pref SettingLanguage 1");
        game.server.clearCalls();
        FirebaseAnalytics.events.clear();
        // The first ADID report is refused with 1500, so its value must not be kept.
        game.server.failNext("/Tracking/ADID", 1500, "later");
        run("LoginBridge.login2 7");
        assertEquals("LoginFragment [Log in, Google, Facebook]", game.screen());
        // A cancelled Google sign-in keeps the login fragment up with its button enabled and tells
        // the game nothing.
        run("google cancel", "tap loginGoogle");
        assertEquals("LoginFragment [Log in, Google, Facebook]", game.screen());
        assertTrue(game.find("loginSelect").isEnabled());
        assertTrue(calls().isEmpty());

        run("google player-1 p1@example.com", "tap loginGoogle");
        assertLoggedIn(7, "google-player-1", LoginManager.GOOGLE);
        JSONObject login = lastCallTo("/Login").params;
        assertEquals("google player-1 p1@example.com", login.get("platform") + " " + login.get("platformID") + " " + login.get("email"));
        // push settings and language from the game's settings, after the login
        assertTrue(paths().toString(), paths().indexOf("/UpdatePushFlag") > paths().indexOf("/Login"));
        assertEquals(false, lastCallTo("/UpdatePushFlag").params.get("allow_daytime"));
        // the ad id goes with the new token (and the new language), kept only once accepted
        ApiServer.Call adIdCall = lastCallTo("/Tracking/ADID");
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        // The ad id call carries the new session token and the language ko from setting 1.
        assertEquals(adId + " " + state().getSessionToken() + " ko", adIdCall.params.get("adid") + " " + adIdCall.params.get("user_token") + " " + adIdCall.language);
        // The refused report leaves google_ad_id unset.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("google_ad_id", null));
        // Only a first login logs First_Login to Firebase.
        assertEquals(List.of("First_Login"), FirebaseAnalytics.events);

        // Facebook: a later login is no first login; the ad id is sent again, accepted and kept
        LoginManager.getInstance().logout(game.game());
        // A second login after a logout made through the manager, this time with Facebook and
        // request id 8.
        run("LoginBridge.login2 8", "facebook player-2 p2@example.com", "tap loginFaceBook");
        assertLoggedIn(8, "facebook-player-2", LoginManager.FACE_BOOK);
        // This time the ADID report is accepted, so the ad id is stored in google_ad_id.
        assertEquals(adId, RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("google_ad_id", null));
        assertEquals(List.of("First_Login", "login"), FirebaseAnalytics.events);
        // A Facebook login also logs its own Login app event.
        assertEquals(List.of("Login"), AppEventsLogger.events);

        // Naver shows when the game asks for it, with the client of the game information
        LoginManager.getInstance().logout(game.game());
        LoginManager.getInstance().login(game.game(), LoginManager.NAVER);
        game.settle();
        // Asking for NAVER shows the Naver button alone.
        assertEquals("LoginFragment [Log in, Naver]", game.screen());
        run("naver player-3 p3@example.com", "tap loginNaver");
        // The game sent no new request, so the success reports 8, the last request id it gave.
        assertLoggedIn(8, "naver-player-3", LoginManager.NAVER);
        // Two ADID calls in all: the Naver login sends none once the ad id is stored.
        assertEquals(2, paths().stream().filter("/Tracking/ADID"::equals).count());
    }

    @Test
    public void logoutAsksThenSignsOutAndClearsTheSession() {
        startSdk();
        google(7, "player-1");
        run("LoginBridge.logout");
        // Logout asks first, and Cancel keeps the player logged in.
        assertEquals("MessageDialog [Do you want to log out?, Cancel, Log out]", game.screen());
        run("tap buttonNegative");
        assertTrue(LoginManager.getInstance().isLogin());

        run("LoginBridge.logout", "tap buttonPositive");
        assertEquals("AppActivity.onLogout()", lastCall());
        // A confirmed logout clears the token and login_type and ends the Google sign-in, so the
        // next login request shows the buttons again.
        assertNull(state().getSessionToken());
        assertEquals(0, loginType());
        assertFalse(googleSignedIn());
        run("LoginBridge.login2 8");
        assertEquals("LoginFragment [Log in, Google, Facebook]", game.screen());
    }

    @Test
    public void withdrawAsksSendsTheRequestThenLogsOut() throws Exception {
        startSdk();
        // With no login, the withdraw fails with 1220 and no /withdraw request is sent.
        run("LoginBridge.withdraw", "tap buttonPositive");
        assertTrue(logged("withdraw error: 1220,Empty user_token, need login"));
        assertFalse(paths().contains("/withdraw"));

        google(7, "player-1");
        // A refusal from the server is logged with its code and message, and the session stays.
        game.server.failNext("/withdraw", 1500, "Withdrawal is closed");
        run("LoginBridge.withdraw", "tap buttonPositive");
        assertTrue(logged("withdraw error: 1500,Withdrawal is closed"));
        assertTrue(LoginManager.getInstance().isLogin());

        run("LoginBridge.withdraw");
        // The confirm dialog shows before anything is sent; only its positive button goes on to
        // the request.
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Delete account,"));
        run("tap buttonPositive");
        assertTrue(game.server.isWithdrawn("google-player-1"));
        assertTrue(logged("withdraw successful"));
        assertEquals("AppActivity.onLogout()", lastCall());
        assertNull(state().getSessionToken());
        assertEquals(0, loginType());
        assertFalse(googleSignedIn());
    }

    @Test
    public void aWithdrawCallbackReturningTrueKeepsTheSession() {
        startSdk();
        google(7, "player-1");
        String token = state().getSessionToken();
        final boolean[] told = new boolean[1];
        // Returning true from onWithdraw keeps the session: the account is withdrawn on the
        // server, but the token and login_type stay and no onLogout reaches the game.
        LoginManager.getInstance().withdraw(game.game(), new LoginManager.OnWithdrawCallback() {
            @Override
            public boolean onWithdraw() {
                told[0] = true;
                return true;
            }

            @Override
            public void onError(int code, String errorMessage) {
            }
        });
        game.settle();
        assertTrue(told[0]);
        assertTrue(game.server.isWithdrawn("google-player-1"));
        assertEquals(token, state().getSessionToken());
        assertEquals(LoginManager.GOOGLE, loginType());
        assertFalse(calls().contains("AppActivity.onLogout()"));
    }

    @Test
    public void blockedWithdrawnAndUnknownStatesFailTheLoginAndClearIt() throws Exception {
        startSdk();
        // A blocked account shows the server's reason and reports 500. The session and login_type
        // are cleared and Google is signed out.
        game.server.blockAccount("google-bad", "Cheating");
        google(7, "bad");
        assertEquals("MessageDialog [Account blocked, Cheating, OK]", game.screen());
        run("tap buttonPositive");
        assertEquals("AppActivity.onLoginFailed(7, 500)", lastCall());
        assertEquals("none", game.screen());
        assertNull(state().getSessionToken());
        assertEquals(0, loginType());
        assertFalse(googleSignedIn());

        game.server.withdrawAccount("google-gone");
        // With returnable off, a withdrawn account cannot be restored: its dialog ends with 400
        // whichever button is used, and no /Recover is sent.
        game.server.setSetting("returnable", false);
        google(8, "gone");
        assertEquals("MessageDialog [Deleted account, This account was deleted too long ago and can no longer be restored., OK]", game.screen());
        run("tap buttonNegative");
        assertEquals("AppActivity.onLoginFailed(8, 400)", lastCall());
        assertEquals("none", game.screen());
        assertFalse(paths().contains("/Recover"));

        // A reply with an unknown state fails with the generic message and code 300, even though
        // it carries a token.
        game.server.answerNext("/Login", new JSONObject().put("result", 1).put("message", "OK").put("data",
                new JSONObject().put("state", "dormant").put("account_id", "google-sleepy").put("user_token", "ut-sleepy")));
        google(9, "sleepy");
        assertEquals("MessageDialog [Login failed. Please try again., OK]", game.screen());
        run("tap buttonPositive");
        assertEquals("AppActivity.onLoginFailed(9, 300)", lastCall());
        assertEquals("none", game.screen());
        assertEquals(0, loginType());
    }

    @Test
    public void aWithdrawnAccountIsRecoveredWhenReturnable() throws Exception {
        startSdk();
        game.server.withdrawAccount("google-back");
        // When returnable, the restore dialog's positive button sends /Recover with the new
        // session token and completes the login.
        google(7, "back");
        assertEquals("MessageDialog [Deleted account, This account has been deleted. Do you want to restore it?, Cancel, Restore account]", game.screen());
        run("tap buttonPositive");
        assertFalse(game.server.isWithdrawn("google-back"));
        assertLoggedIn(7, "google-back", LoginManager.GOOGLE);
        assertEquals(state().getSessionToken(), lastCallTo("/Recover").params.get("user_token"));
    }

    @Test
    public void aStoredLoginResumesWithItsPlatformWithoutButtons() {
        startSdk();
        google(7, "player-1");
        // A second login request with a stored Google login completes without showing the
        // fragment, signing in again with the same platform id.
        run("LoginBridge.login2 8");
        assertLoggedIn(8, "google-player-1", LoginManager.GOOGLE);
        assertEquals("player-1", lastCallTo("/Login").params.optString("platformID"));

        // no platform session left: its sign-in screen, not the buttons
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.p).j();
        // The queued player-9 answer serves the sign-in screen that the request opens, so no
        // button tap is needed.
        run("google player-9 p9@example.com", "LoginBridge.login2 9");
        assertLoggedIn(9, "google-player-9", LoginManager.GOOGLE);
    }

    @Test
    public void aNetworkFailureReportsCodeZeroAndKeepsTheStoredLogin() throws Exception {
        startSdk();
        google(7, "player-1");
        String token = state().getSessionToken();
        // An HTTP 503 counts as a network error: the game gets code 0 and the stored login is
        // kept.
        game.server.failNextHttp("/Login", 503);
        run("LoginBridge.login2 8");
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Network error"));
        run("tap buttonPositive");
        assertEquals("AppActivity.onLoginFailed(8, 0)", lastCall());
        assertEquals("none", game.screen());
        assertEquals(token, state().getSessionToken());
        assertEquals("google-player-1", state().getUserId());
        assertEquals(LoginManager.GOOGLE, loginType());

        // a reply other than 200 without an error body, and a host without its scheme, fail the same way
        game.server.failNextHttp("/Login", 201);
        run("LoginBridge.login2 9", "tap buttonPositive");
        assertEquals("AppActivity.onLoginFailed(9, 0)", lastCall());
        String host = System.getProperty(ApiServer.HOST_PROPERTY);
        // Cutting everything up to the double slash leaves a host with no scheme. The property is
        // put back before the assertion, so a failing check cannot leave it changed for later
        // tests.
        System.setProperty(ApiServer.HOST_PROPERTY, host.substring(host.indexOf("//") + 2));
        run("LoginBridge.login2 10", "tap buttonPositive");
        System.setProperty(ApiServer.HOST_PROPERTY, host);
        assertEquals("AppActivity.onLoginFailed(10, 0)", lastCall());
        assertEquals(token, state().getSessionToken());
    }
}
