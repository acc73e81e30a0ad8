package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.dialog.WebDialog;
import com.dranoto.sdk.terms.TermsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {

    private boolean initSucceeded() {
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
        assertFalse(game.find("btnConfirm").isEnabled());
        run("tap btnAll", "tap btnConfirm");
        assertEquals("none", game.screen());
        assertTrue(initSucceeded());
        assertEquals(Boolean.TRUE, game.game().getSharedPreferences("config", 0).getAll().get("agreement"));
    }
}
