/*
 * Drives the SDK's permission flow in a simulated game and checks what the player sees and which
 * result codes reach the callback. Each test calls request, which hands PermissionManager the game
 * activity, a callback that appends to results, and the permissions, then settles the game.
 * Scripted steps given to run tap buttons, answer the system prompt, return from the app settings
 * or advance the clock. The test then compares the top fragment, the visible text and the codes
 * collected. JUnit builds a new instance for each test, so results starts empty every time.
 */
package com.dranoto.sdk.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.resource.ThemeProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

import java.util.ArrayList;
import java.util.List;

public class PermissionTest extends GameTestBase {
    private static final String[] ASKED = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One entry per callback call, in call order. An empty list means the callback never fired,
     * which the denial and back tests rely on.
     */
    private final List<Integer> results = new ArrayList<>();

    private void request(String... permissions) {
        // The callback ignores its data argument and records only the code.
        PermissionManager.getInstance().requestPermissions(game.game(), (code, data) -> results.add(code), permissions);
        // Settling after each request lets the assertions that follow see whatever fragment or
        // dialog the request put up.
        game.settle();
    }

    private void assertDialog(int message, int positive) {
        // Checks both the class of the top fragment and that the resolved message and
        // positive-button strings appear in the screen text. The screen text is passed as the
        // failure message, so a mismatch prints what was shown.
        assertEquals(MessageDialog.class, game.topFragment().getClass());
        assertTrue(game.screen(), game.screen().contains(game.game().getString(message))
                && game.screen().contains(game.game().getString(positive)));
    }

    @Test
    public void grantedGivesOkAtOnceElseTheScreenListsEachGroupAndAsksTheSystem() {
        // With CAMERA granted beforehand, the expected outcome is a single RESULT_OK and no
        // fragment left on screen.
        shadowOf(game.game().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        request(Manifest.permission.CAMERA);
        assertEquals(List.of(Activity.RESULT_OK), results);
        assertNull(game.topFragment());

        // Denying CAMERA again means the three-permission ASKED request must show the screen. The
        // two storage permissions share the Storage row, so three permissions give the two rows
        // counted below.
        shadowOf(game.game().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        request(ASKED);
        assertEquals(PermissionFragment.class, game.topFragment().getClass());
        // one row per group: the game's theme (permission_theme) before the SDK's (base_permission_theme)
        ViewGroup list = (ViewGroup) game.find("permissionList");
        assertEquals(2, list.getChildCount());
        assertTrue(game.screen(), game.screen().contains("[App permissions, The game uses the following permissions., "
                + "Camera (required), Take pictures to attach to an inquiry., Storage (required), Save downloaded game files on this device., Allow]"));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());

        // Allowing at the system prompt appends a second RESULT_OK after the first request's code,
        // one for the whole ASKED request.
        run("tap buttonPositive", "answer allow");
        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_OK), results);
        assertNull(game.topFragment());
    }

    /** A game whose permission_theme cannot be read. */
    @Implements(Resources.class)
    public static class WithoutGameTheme extends ShadowResources {
        @Implementation
        @Override
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Only permission_theme fails with NotFoundException; every other XML resource still
            // loads through the normal shadow.
            if (id == R.xml.permission_theme) throw new Resources.NotFoundException();
            return super.loadXmlResourceParser(id, type);
        }
    }

    @Test
    @Config(shadows = WithoutGameTheme.class)
    public void withoutTheGamesThemeTheSdksRowsShow() {
        // ThemeProvider is cleared before the request so the rows are built with this shadow in
        // place. The expected storage description is then the SDK's own rather than the game's.
        ThemeProvider.getInstance().clear();
        request(ASKED);
        assertTrue(game.screen(), game.screen().contains("Camera (required), Take pictures to attach to an inquiry., "
                + "Storage (required), Save game files and attach pictures to an inquiry., Allow]"));
    }

    @Test
    public void theScreenShowsWhenAskedForAfterTheGameSavedItsState() {
        // A plain FragmentTransaction.commit throws after onSaveInstanceState. This checks that
        // the permission screen is still shown in that state.
        new Instrumentation().callActivityOnSaveInstanceState(game.game(), new Bundle());
        request(ASKED);
        assertEquals(PermissionFragment.class, game.topFragment().getClass());
    }

    @Test
    public void aDenialAsksAgainThenSendsToTheAppSettings() {
        request(ASKED);
        run("tap buttonPositive", "answer deny");
        assertDialog(R.string.dialog_need_permission, R.string.request_permission);
        run("tap buttonPositive", "answer never");
        assertDialog(R.string.dialog_need_permission_setting, R.string.go_settings);
        run("tap buttonPositive");
        // back from the settings with nothing allowed: the dialog comes again
        run("appsettings deny", "clock 1");
        // Returning from the settings with nothing allowed brings the settings dialog back after
        // one clock second, and the callback has still not been called.
        assertDialog(R.string.dialog_need_permission_setting, R.string.go_settings);
        assertTrue(results.isEmpty());
        // Allowing in the app settings yields exactly one RESULT_OK for the three permissions
        // asked.
        run("tap buttonPositive", "appsettings allow");
        assertEquals(List.of(Activity.RESULT_OK), results);
        assertNull(game.topFragment());
    }

    @Test
    public void backOffersToFinishTheGameAndTheDialogFinishesIt() {
        // RECORD_AUDIO is never granted here, so the screen shows and back is pressed on it.
        request(Manifest.permission.RECORD_AUDIO);
        run("back");
        assertDialog(R.string.dialog_finish_game_ask_msg, R.string.finish_game);
        // The negative button of the finish dialog goes back to the permission screen instead of
        // finishing.
        run("tap buttonNegative");
        assertEquals(PermissionFragment.class, game.topFragment().getClass());
        // Refusing with never and then pressing the following dialog's negative button ends the
        // game, and the callback is never invoked.
        run("tap buttonPositive", "answer never", "tap buttonNegative");
        assertTrue(game.gameEnded);
        assertTrue(results.isEmpty());
    }
}
