/*
 * Drives the customer-service entry points through the test game and checks what comes to the
 * front. It covers the menu fragment, the web pages it opens with their Base64 appdata, the cafe
 * web dialog, the support mail for other languages, and logout and withdraw from the menu. Most
 * tests start with startLoggedIn, so a session token and user id are already in the shared state.
 * They then issue scripted commands through run and read the front activity or fragment back. page
 * and appData read the URL that the front CsWebActivity was started with, so they only give an
 * answer while that activity is in front.
 */
package com.dranoto.sdk.customer_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import apistub.ApiServer;
import app.sdk.PangSdkBridge;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.dialog.WebDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

public class CustomerServiceTest extends GameTestBase {
    /**
     * The account id the stub server gives the google player p1. The QnA page's appdata must carry
     * it as psky_accountid, and the withdraw test looks it up on the server.
     */
    private static final String ACCOUNT = ApiServer.accountId("google", "p1");

    /** The SDK started and the player logged in (the session set as a login sets it). */
    private void startLoggedIn() {
        startSdk();
        // Uses the token the stub server issued for that login, so the menu sees a logged-in
        // player without going through the login screens. The user id must match ACCOUNT for the
        // appdata checks.
        state().setSessionToken(game.server.login("google", "p1"));
        state().setUserId(ACCOUNT);
    }

    /** The page the activity in front shows (null when it is the game), and the JSON its appdata carries. */
    private String page() {
        // Reads the extra_url the activity was started with, so this tells which page was asked
        // for, not what the WebView went on to load.
        return game.top() instanceof CsWebActivity ? game.top().getIntent().getStringExtra("extra_url") : null;
    }

    /**
     * substring(8) skips the eight characters of appdata=, so this only works while appdata is the
     * first and only query parameter. getQuery has already undone the percent-encoding that
     * appDataOf adds.
     */
    private JSONObject appData() throws Exception {
        // as the page reads it: a URL whose query parameter holds the Base64 text
        return new JSONObject(new String(Base64.decode(new URI(page()).getQuery().substring(8), Base64.DEFAULT)));
    }

    private void showPage(String name) {
        // Opens a page by name without the menu. settle lets the started activity come to the
        // front before page reads it.
        CsManager.getInstance().showCustomerServicePage(game.game(), name);
        game.settle();
    }

    @Test
    public void koreanGameOpensTheMenuItsPagesAndTheCafe() throws Exception {
        startLoggedIn();
        // Language setting 1 gets the in-app menu. The next test shows that setting 2 gets a mail
        // or a failure callback instead.
        run("pref SettingLanguage 1", "PangSdkBridge.openCustomerService user-1");
        assertEquals(CustomerServiceFragment.class, game.topFragment().getClass());
        run("tap btnNotices");
        // The notice list's appdata holds only game_code and market, so the whole URL tail can be
        // compared, encoded the way appDataOf encodes it.
        assertTrue(page().endsWith("/pgmp/pgp/pgmp_new/webview/bbs/notice/list.jsp?appdata=" + appDataOf("{\"game_code\":\"example\",\"market\":\"example\"}")));
        run("back");
        assertEquals(CustomerServiceFragment.class, game.topFragment().getClass());
        run("tap btnQna");
        assertTrue(page().contains("/webview/mypage/myqna/list.jsp?appdata="));
        // Unlike notices, the QnA page needs the player, so its appdata adds psky_accountid beside
        // the game code.
        assertEquals(ACCOUNT, appData().getString("psky_accountid"));
        assertEquals("example", appData().getString("game_code"));
        run("back", "tap btnGuide");
        assertTrue(page().contains("/webview/bbs/guide/list.jsp?appdata="));
        run("back", "tap btnTerms");
        assertTrue(page().contains("/webview/bbs/operation_rule.jsp?appdata="));
        run("back", "tap btnNaverCafe");
        assertEquals(WebDialog.class, game.topFragment().getClass());
        assertTrue(game.screen().contains("web:https://m.cafe.naver.com/ca-fe/web/cafes/1000001"));
        // Opening the menu again over the cafe dialog and tapping the cafe once more must leave
        // one back-stack entry, so a single back returns straight to the game.
        run("PangSdkBridge.openCustomerService user-1", "tap btnNaverCafe");
        assertEquals(1, game.game().getFragmentManager().getBackStackEntryCount());
        run("back");
        assertEquals("none", game.screen());
        run("PangSdkBridge.openCustomerService user-1", "tap btnClose");
        assertEquals("none", game.screen());
    }

    /**
     * Builds the expected appdata value. NO_WRAP keeps the Base64 free of the line breaks DEFAULT
     * would insert, and Uri.encode escapes the plus, slash and equals signs Base64 may contain.
     */
    private static String appDataOf(String json) {
        return Uri.encode(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
    }

    @Test
    public void otherLanguagesSendAMailOrTellTheGame() {
        startLoggedIn();
        run("pref SettingLanguage 2", "PangSdkBridge.openCustomerService user-1");
        // With no mail app, setting 2 shows nothing and only reports OnOpenCSFailed to the game.
        assertEquals(Arrays.asList("AppActivity.OnOpenCSFailed()"), calls());
        assertEquals("none", game.screen());
        // mailapp makes a mail handler available. The bridge is then called directly, so the
        // started intent can be taken from the application shadow.
        run("mailapp");
        PangSdkBridge.openCustomerService("user-1");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Game Support Mail", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UserID: user-1\nModel: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS: Android OS "));
        // Still one call in total: the mail path sends no callback to the game.
        assertEquals(1, calls().size());
    }

    @Test
    public void menuNeedsALoginShowsTheCafeOnlyWithACafeIdAndPagesNeedPgmpData() throws Exception {
        // The game information sets a Naver client and an empty pgmp entry. With these the menu
        // must leave out the cafe button, and the pages have no data to be built from.
        game.server.setGameInformation("naver", new JSONObject().put("client_id", "example-naver-client-id"));
        game.server.setGameInformation("pgmp", "");
        game.server.setGameInformation("sdk_log_flag", 32);
        startSdk();
        // Before any login the request is dropped. Nothing shows, and an SDK log tagged
        // showCustomerServiceCenter with ignore set to true goes to /SDKLog.
        run("pref SettingLanguage 1", "PangSdkBridge.openCustomerService user-1");
        assertEquals("none", game.screen());
        assertTrue(game.server.getCalls().stream().anyMatch(c -> c.path.equals("/SDKLog")
                && c.params.optString("log").contains("\"TAG\":\"showCustomerServiceCenter\",") && c.params.optString("log").contains("\"ignore\":true")));
        state().setSessionToken(game.server.login("google", "p1"));
        state().setUserId(ACCOUNT);
        run("PangSdkBridge.openCustomerService user-1");
        assertEquals(CustomerServiceFragment.class, game.topFragment().getClass());
        assertNull(game.find("btnNaverCafe"));
        assertFalse(game.screen().contains("Community cafe"));
        // no pgmp data: the network error dialog instead of a page
        run("tap btnNotices");
        assertNull(page());
        assertEquals(MessageDialog.class, game.topFragment().getClass());
    }

    @Test
    public void menuLogsOutAndWithdrawsAfterAsking() {
        startSdk();
        // A full login through the login screen, then the menu's logout answered with the negative
        // button, which must leave the menu in front.
        run("LoginBridge.setLoginStateCallback2", "google p1 p1@example.com", "LoginBridge.login2 1", "tap loginGoogle",
                "pref SettingLanguage 1", "PangSdkBridge.openCustomerService user-1", "tap btnLogout", "tap buttonNegative");
        assertEquals(CustomerServiceFragment.class, game.topFragment().getClass());
        run("tap btnLogout", "tap buttonPositive");
        assertEquals("AppActivity.onLogout()", calls().get(calls().size() - 1));
        assertEquals("none", game.screen());
        // Logs in again with a new request id, then withdraws from the menu. Confirming withdraws
        // the account on the server and also ends with onLogout and no screen.
        run("google p1 p1@example.com", "LoginBridge.login2 2", "tap loginGoogle", "PangSdkBridge.openCustomerService user-1",
                "tap btnWithdraw", "tap buttonPositive");
        assertTrue(game.server.isWithdrawn(ACCOUNT));
        assertEquals("AppActivity.onLogout()", calls().get(calls().size() - 1));
        assertEquals("none", game.screen());
    }

    @Test
    public void pagesByNameInAnyCaseAndNoneForAnUnknownName() throws Exception {
        startLoggedIn();
        // Upper-case and mixed-case names resolve to the same pages as lower case.
        showPage("NOTICE");
        assertTrue(page().contains("/webview/bbs/notice/list.jsp?appdata="));
        run("back");
        showPage("Qna");
        assertEquals(ACCOUNT, appData().getString("psky_accountid"));
        run("back");
        // faq is no known page name, so nothing opens and no dialog shows either.
        showPage("faq");
        assertNull(page());
        assertEquals("none", game.screen());
    }

    @Test
    public void pageAlertsConfirmsFileInputAndClose() {
        startLoggedIn();
        showPage("qna");
        // Each page command makes the page raise a dialog or a file chooser, and pageLog records
        // how the SDK answered. A back on a confirm counts as a cancel, and a cancelled pick
        // answers the file input with null.
        run("page alert Saved.", "tap buttonPositive",
                "page confirm Delete?", "tap buttonPositive",
                "page confirm Delete?", "tap buttonNegative",
                "page confirm Delete?", "back",
                "page file", "pick content://media/external/images/media/7",
                "page file", "pick cancel");
        assertEquals(Arrays.asList("alert confirmed", "confirm confirmed", "confirm cancelled", "confirm cancelled",
                "file input got [content://media/external/images/media/7]", "file input got null"), game.pageLog);
        // The page's own close request finishes the web activity, so the game is in front again.
        run("page close");
        assertEquals(game.game(), game.top());
    }
}
