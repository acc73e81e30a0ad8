/*
 * Base for the SDK's Robolectric tests. Before each test it points the Preferences singleton at
 * the application's "config" preferences, clears the SDK session and device token, and starts a
 * Driver; after each test it stops the driver's server. Subclasses send script lines through run,
 * read recorded AppActivity callbacks through calls, and reach the shared SDK state through state.
 */
package com.dranoto.sdk;

import android.content.Context;

import com.dranoto.sdk.util.Preferences;

import example.Driver;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs the game against the SDK as the example does. The SDK's singletons live as long as the JVM
 * (each test class gets its own), so each test starts from a clean shared state and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected Driver game;

    @Before
    public void startGame() throws Exception {
        // getInstance and prefs are reached by reflection. Invoking the static getInstance with a
        // null receiver returns the singleton, whose prefs field is then replaced.
        Method getInstance = Preferences.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field prefs = Preferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(getInstance.invoke(null), RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE));
        State.reset();
        game = new Driver(System.out);
    }

    @After
    public void stopServer() {
        game.server.stop();
    }

    protected void run(String... lines) {
        for (String line : lines) {
            game.run(line);
        }
    }

    /** The SDK started, notices read and terms agreed. */
    protected void startSdk() {
        run("PangSdkBridge.initSdk", "tap buttonPositive", "tap buttonPositive", "tap btnAll", "tap btnConfirm");
    }

    protected static List<String> calls() {
        return AppActivity.calls;
    }

    protected static com.dranoto.sdk.util.SdkGlobals.SdkState state() {
        return State.state();
    }

    /**
     * Subclassing SdkGlobals is how this file reaches getSdkState, both for the reset between
     * tests and for state().
     */
    private static final class State extends com.dranoto.sdk.util.SdkGlobals {
        static SdkState state() {
            return getSdkState();
        }

        static void reset() {
            getSdkState().clearSession();
            getSdkState().setDeviceToken(null);
        }
    }
}
