/*
 * Checks AppUtils' store, app-settings, signing-hash and build-info helpers against Robolectric's
 * shadow application. Each started activity is read back as "package action data". The default
 * game is AppActivity, fully set up. OtherGame lets a test choose the package name that openStore
 * sees, through a static field set just before the activity is built.
 */
package com.dranoto.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /** A game of another store: the activity's package names it (the shipped game is .onestore). */
    public static class OtherGame extends Activity {
        /**
         * Static so that game(String) can set it before Robolectric creates the activity instance.
         */
        static String packageName;

        @Override
        public String getPackageName() {
            return packageName;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();

    private Activity game(String packageName) {
        OtherGame.packageName = packageName;
        // get() without setup(), so openStore is called on an activity that has not been through
        // its lifecycle.
        return Robolectric.buildActivity(OtherGame.class).get();
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null once no started activity remains. The package reads "null" when the intent
        // names none, as in the OneStore case.
        return intent == null ? null : intent.getPackage() + " " + intent.getAction() + " " + intent.getData();
    }

    @Test
    public void openStoreOpensTheGamesStorePage() {
        // The OneStore package with a product id opens the onestore scheme with no package set.
        // The Google package opens the market URL restricted to com.android.vending.
        AppUtils.openStore(game, "0000712345");
        assertEquals("null android.intent.action.VIEW onestore://common/product/0000712345", opened());
        AppUtils.openStore(game("com.dranoto.game.google"), null);
        assertEquals("com.android.vending android.intent.action.VIEW market://details?id=com.dranoto.game.google", opened());
        // nothing without a OneStore product id or a known store
        AppUtils.openStore(game, null);
        // Neither this call nor the one above starts anything, so the single opened() check below
        // covers both.
        AppUtils.openStore(game("com.dranoto.game.amazon"), "0000712345");
        assertNull(opened());
    }

    @Test
    public void withoutTheStoreAppTheWebPageOpens() {
        // checkActivities(true) makes startActivity throw for intents no registered activity
        // resolves. The store intents are then unhandled, and openStore is expected to fall back
        // to https pages the registered browser filter accepts.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        AppUtils.openStore(game("com.dranoto.game.google"), null);
        assertEquals("null android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.dranoto.game.google", opened());
        AppUtils.openStore(game, "0000712345");
        assertEquals("null android.intent.action.VIEW https://www.onestore.co.kr/userpoc/game/view?pid=0000712345", opened());
    }

    @Test
    public void appSettingsSigningHashAndBuildInfo() {
        AppUtils.openAppSettings(game);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.dranoto.game.onestore",
                settings.getAction() + " " + settings.getData());
        // Masking checks that NEW_TASK is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // no signature: ""; else Base64 of the SHA-1 of the last one ("abc" signed)
        assertEquals("", AppUtils.getSigningHash(game));
        // Two signatures are installed, so the expected hash shows which one is used.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00"), new Signature("616263")};
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=\n", AppUtils.getSigningHash(game));

        // the game's package has no BuildConfig class
        assertNull(AppUtils.BuildConfigReader.getBuildInfo(game));
    }
}
