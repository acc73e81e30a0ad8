/*
 * Exercises the settings the game's bridge triggers. It covers mapping the game's language index
 * to an SDK language code, sending push flags, ending the game through the finish dialog, and
 * switching to release mode on init. Helpers read the "config" preferences, the "legend" log and
 * the server's recorded /UpdatePushFlag calls.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import apistub.ApiServer;

import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.network.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Language, push flags, game finish and release mode, as the game's bridge runs them. */
public class SettingsTest extends GameTestBase {

    private static String language() {
        return PangSdk.getInstance().getLanguage();
    }

    private SharedPreferences config() {
        return game.game().getSharedPreferences("config", 0);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("legend").stream().anyMatch(l -> l.msg.equals(message));
    }

    private List<ApiServer.Call> pushCalls() {
        // The server's list is copied before filtering, so removeIf never touches the recorded
        // calls.
        List<ApiServer.Call> calls = new ArrayList<>(game.server.getCalls());
        calls.removeIf(c -> !c.path.equals("/UpdatePushFlag"));
        return calls;
    }

    @Test
    public void languageFollowsTheGameSettingIndex() {
        Locale device = Locale.getDefault();
        // The default locale is process-wide, so finally restores it even when an assertion fails.
        try {
            Locale.setDefault(Locale.TAIWAN);
            run("PangSdkBridge.applyLanguage"); // no setting yet (0): the device's
            assertEquals("zh", language());
            assertEquals(Locale.TAIWAN, PangSdk.getInstance().getLocale());
        } finally {
            Locale.setDefault(device);
        }
        // Index 1 gives "ko", 2 and 3 both give "en", 4 gives "zh_CN" and 5 gives "zh_TW"; for
        // example, index 4 is checked against expected[3].
        String[] expected = {"ko", "en", "en", "zh_CN", "zh_TW"};
        for (int index = 1; index <= 5; index++) {
            run("pref SettingLanguage " + index, "PangSdkBridge.applyLanguage");
            assertEquals(expected[index - 1], language());
        }
        assertEquals(new Locale("zh", "TW"), PangSdk.getInstance().getLocale());
        // Index 6 lies past the table and leaves the language at zh_TW, the value from index 5.
        run("pref SettingLanguage 6", "PangSdkBridge.applyLanguage");
        assertEquals("zh_TW", language());
        run("pref SettingLanguage 4", "PangSdkBridge.applyLanguage");
        // The chosen code is also stored under "language_code" in the config preferences.
        assertEquals("zh_CN", config().getString("language_code", null));

        // requests carry it, SDK screens are shown in it
        run("PangSdkBridge.initSdk");
        // The first request initSdk sends carries the code in its language field.
        assertEquals("zh_CN", game.server.getCalls().get(0).language);
        BaseSdkFragment notice = (BaseSdkFragment) game.topFragment();
        assertEquals(new Locale("zh", "CN"), notice.getLocalizedContext().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void pushFlagsRefusedBeforeLoginAndSentAfter() throws Exception {
        run("pref SettingPush false", "PangSdkBridge.updatePushSettings");
        // Without a session token the update is refused on the device with 1220, so no call
        // reaches the server. Both push preferences are still stored as false.
        assertTrue(logged("Push Setting Failed(1220,Empty user_token, need login)"));
        assertTrue(pushCalls().isEmpty());
        assertFalse(config().getBoolean("push_receive", true));
        assertFalse(config().getBoolean("push_receive_night", true));

        // Logging in on the server and putting the token into the session state is enough for the
        // next update to be sent.
        String token = game.server.login("google", "g1");
        state().setSessionToken(token);
        run("PangSdkBridge.updatePushSettings");
        assertTrue(logged("Push Setting Success"));
        ApiServer.Call call = pushCalls().get(0);
        assertEquals(token, call.params.getString("user_token"));
        assertFalse(call.params.getBoolean("allow_daytime"));
        assertFalse(call.params.getBoolean("allow_nighttime"));

        // A BAD_PARAMS failure is logged as 1100 with the server's message. The preference still
        // changes to true, and the refused call still carries the new flags.
        game.server.failNext("/UpdatePushFlag", ApiServer.BAD_PARAMS, "bad flags");
        run("pref SettingPush true", "PangSdkBridge.updatePushSettings");
        assertTrue(logged("Push Setting Failed(1100,bad flags)"));
        assertTrue(config().getBoolean("push_receive", false));
        assertTrue(pushCalls().get(1).params.getBoolean("allow_nighttime"));
    }

    @Test
    public void gameFinishEndsTheGame() {
        run("PangSdkBridge.gameFinish");
        assertTrue(game.gameEnded);
        assertTrue(game.game().isFinishing());
    }

    @Test
    public void finishDialogButtons() {
        List<Integer> told = new ArrayList<>();
        // Records the which argument of every click so the order of buttons can be checked at the
        // end.
        DialogInterface.OnClickListener listener = (dialog, which) -> told.add(which);

        PangSdk.getInstance().showGameFinishDialog(game.game(), listener);
        game.settle();
        assertTrue(game.screen().contains("Do you want to exit the game?"));
        run("tap buttonNegative");
        PangSdk.getInstance().showGameFinishDialog(game.game(), listener);
        game.settle();
        // Back closes the dialog without ending the game; the final list shows the listener got 0
        // for it.
        run("back");
        assertEquals("none", game.screen());
        assertFalse(game.gameEnded);

        PangSdk.getInstance().showGameFinishDialog(game.game(), listener);
        game.settle();
        run("tap buttonPositive");
        assertTrue(game.gameEnded);
        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE), told);
    }

    @Test
    public void initSwitchesToReleaseModeForGood() {
        // Before init there is no release_mode key at all, not even false.
        assertNull(config().getAll().get("release_mode"));
        run("PangSdkBridge.initSdk");
        assertTrue(Constants.isReleaseMode());
        assertEquals(Boolean.TRUE, config().getAll().get("release_mode"));
        assertNotNull(state().getGameInfo()); // the host setting still points at the stand-in
    }
}
