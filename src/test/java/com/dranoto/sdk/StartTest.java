/*
 * Covers initSdk as the game's bridge calls it: the game information request, the global and game
 * notices, the terms screen, and the "PangSDk init success" log that ends a start. Each notice is
 * closed with buttonPositive. The terms need btnAll before btnConfirm is enabled, and agreeing is
 * stored under "agreement", so a later start skips the terms.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.dialog.WebDialog;
import com.dranoto.sdk.terms.TermsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {

    private boolean initSucceeded() {
        // Exact match on the success message; a start that ends the game never writes it.
        return ShadowLog.getLogsForTag("legend").stream().anyMatch(l -> l.msg.equals("PangSDk init success"));
    }

    @Test
    public void initLoadsGameInformationShowsNoticesAndTermsThenCompletes() {
        run("PangSdkBridge.initSdk");
        assertNotNull(state().getGameInfo());
        // global notice first, with the OK label of a "Confirm" notice
        assertEquals(MessageDialog.class, game.topFragment().getClass());
        assertTrue(game.screen().contains("This is the global notice"));
        run("tap buttonPositive");
        assertEquals(WebDialog.class, game.topFragment().getClass());
        run("tap buttonPositive");
        assertEquals(TermsFragment.class, game.topFragment().getClass());
        // Confirm stays disabled until btnAll is tapped.
        assertFalse(game.find("btnConfirm").isEnabled());
        run("tap btnAll", "tap btnConfirm");
        assertEquals("none", game.screen());
        assertTrue(initSucceeded());
        assertEquals(Boolean.TRUE, game.game().getSharedPreferences("config", 0).getAll().get("agreement"));

        // a second start after agreeing shows the notices but no terms
        run("PangSdkBridge.initSdk", "tap buttonPositive", "tap buttonPositive");
        assertEquals("none", game.screen());
        // Two successes: the first start and this one, which skipped the terms.
        assertEquals(2, ShadowLog.getLogsForTag("legend").stream().filter(l -> l.msg.equals("PangSDk init success")).count());
    }

    @Test
    public void noticeButtonsFollowTheirFormatAndAnExitNoticeEndsTheGame() throws Exception {
        // The game information is replaced before init, so both notices are plain text with the
        // formats given here.
        game.server.setGameInformation("global_notice", new JSONObject().put("type", "text").put("format", "Update")
                .put("title", "").put("desc", "Please update"));
        game.server.setGameInformation("game_notice", new JSONObject().put("type", "text").put("format", "Exit")
                .put("title", "Closed").put("desc", "Server closed"));
        run("PangSdkBridge.initSdk");
        // no title: the notices title; not "Confirm": the finish-game label
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Notices, Please update, Exit game]"));
        run("tap buttonPositive");
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Closed, Server closed"));
        // The "Exit" notice's button ends the game before init can complete.
        run("tap buttonPositive");
        assertTrue(game.gameEnded);
        assertFalse(initSucceeded());
    }

    @Test
    public void withoutNoticesTheTermsComeFirst() throws Exception {
        // With both notices set to JSONObject.NULL, init goes straight to the terms.
        game.server.setGameInformation("global_notice", JSONObject.NULL);
        game.server.setGameInformation("game_notice", JSONObject.NULL);
        run("PangSdkBridge.initSdk");
        assertEquals(TermsFragment.class, game.topFragment().getClass());
    }

    @Test
    public void termsWithoutAUrlShowTheErrorAndOutliveARotation() {
        // Terms shown without their URL bring up the network error dialog, and the dialog is shown
        // again after the activity is recreated.
        TermsFragment.show(game.game(), null, game.server.getHost() + "/privacy", null);
        game.settle();
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Network error"));
        game.game().recreate();
        game.settle();
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Network error"));
    }

    @Test
    public void customerServiceBeforeTheStartIsIgnored() {
        // Language index 1 is set, but without initSdk the customer service request shows nothing.
        run("pref SettingLanguage 1", "PangSdkBridge.openCustomerService user-1");
        assertEquals("none", game.screen());
    }

    @Test
    public void aFailedGameInformationRequestReportsTheErrorAndFinishes() throws Exception {
        // A 503 on "/" leaves no game information, logs the failure, and shows a network error
        // whose button ends the game.
        game.server.failNext("/", 503, "maintenance");
        run("PangSdkBridge.initSdk");
        assertNull(state().getGameInfo());
        assertTrue(ShadowLog.getLogsForTag("legend").stream().anyMatch(l -> l.msg.equals("PangSDk init failed")));
        assertTrue(game.screen(), game.screen().startsWith("MessageDialog [Network error"));
        run("tap buttonPositive");
        assertTrue(game.gameEnded);
    }
}
