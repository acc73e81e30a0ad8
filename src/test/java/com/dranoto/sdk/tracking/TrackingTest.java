/*
 * Checks the SDK's tracking: channel heartbeats, leave notices, level-up and name-change reports,
 * analytics events and flagged SDK logs. Each is observed as a call recorded by game.server, or as
 * a log line under the TrackingManager tag. startGame clears the tracking singletons by reflection
 * before the game starts. Each test then starts the SDK, usually logs in, and drives bridge calls
 * and the simulated clock through run. sent filters the server calls by path in order, so counts
 * and indexes show how many requests went out and in what sequence.
 */
package com.dranoto.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.util.ChannelManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

public class TrackingTest extends GameTestBase {

    /** The tracking singletons outlive a test's application: each test gets fresh ones before the game starts. */
    @Override
    public void startGame() throws Exception {
        set(ChannelManager.class, null, "instance", null);
        // The static instance was nulled just above, so this getInstance call, given this test's
        // application, has no earlier instance to return.
        ChannelManager.getInstance(RuntimeEnvironment.getApplication());
        // trackingImpl is private to TrackingManager, so it is read reflectively. Its
        // channelHandler is then nulled, dropping any heartbeat handler an earlier test left
        // behind.
        Field impl = TrackingManager.class.getDeclaredField("trackingImpl");
        impl.setAccessible(true);
        set(TrackingImpl.class, impl.get(TrackingManager.getInstance()), "channelHandler", null);
        // The analytics fakes keep events in static lists. Clearing them lets assertions such as
        // the one expecting only First_Agreement see this test's events alone.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        super.startGame();
    }

    /**
     * The declaring class is passed separately from the target so that private fields can be
     * reached. A null target sets a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void login() {
        // Registers the login-state callback, queues a Google account, calls login2 and taps the
        // Google button, in that order.
        run("LoginBridge.setLoginStateCallback2", "google p1 p1@example.com", "LoginBridge.login2 1", "tap loginGoogle");
    }

    private List<JSONObject> sent(String path) {
        // Paths must match exactly; the parameter objects come back in the order the server
        // received them.
        return game.server.getCalls().stream().filter(c -> c.path.equals(path)).map(c -> c.params).collect(Collectors.toList());
    }

    private static boolean logged(String message) {
        // Matches the whole message text, not a substring.
        return ShadowLog.getLogsForTag("TrackingManager").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void channelHeartbeatRepeatsAfterNextsecAndReenteringKeepsOneLoop() {
        startSdk();
        run("PangSdkBridge.channelEnter world-1");
        // Before login, channelEnter sends nothing and only logs that a login is needed.
        assertTrue(sent("/Tracking/InTheChannel").isEmpty());
        assertTrue(logged("ignore channel tracking. need login"));

        login();
        run("PangSdkBridge.channelEnter world-1");
        List<JSONObject> beats = sent("/Tracking/InTheChannel");
        assertEquals(1, beats.size());
        assertEquals("world-1", beats.get(0).optString("channel"));
        assertEquals(state().getSessionToken(), beats.get(0).optString("user_token"));
        // Entered at t=0 with one beat. At t=299 there is still one; at t=300 the second arrives,
        // a 300 s period.
        run("clock 299");
        assertEquals(1, sent("/Tracking/InTheChannel").size());
        run("clock 1");
        assertEquals(2, sent("/Tracking/InTheChannel").size());

        // World-2 is entered at t=400 and beats at once (index 2). By t=700 there are four beats,
        // the last for world-2. A world-1 loop still running would have added a beat at t=600, so
        // re-entering left a single loop.
        run("clock 100", "PangSdkBridge.channelEnter world-2");
        assertEquals("world-2", sent("/Tracking/InTheChannel").get(2).optString("channel"));
        run("clock 300");
        beats = sent("/Tracking/InTheChannel");
        assertEquals(4, beats.size());
        assertEquals("world-2", beats.get(3).optString("channel"));
    }

    @Test
    public void leavingTheChannelTellsTheServerAndStopsTheHeartbeat() {
        startSdk();
        login();
        // Calling channelLevel sends one LeaveChannel request.
        run("PangSdkBridge.channelEnter world-1", "PangSdkBridge.channelLevel");
        assertEquals(1, sent("/Tracking/LeaveChannel").size());
        // nor does it come back with the game
        run("background", "foreground", "clock 900");
        // 900 s spans three default periods, so any loop restarted by the foreground would have
        // added beats.
        assertEquals(1, sent("/Tracking/InTheChannel").size());
    }

    @Test
    public void levelUpLogsTheEventAndReportsOnlyRisesAtMostEveryThirdOfThePeriod() {
        startSdk();
        // Starting the SDK alone logs First_Agreement and nothing else.
        assertEquals(List.of("First_Agreement"), FirebaseAnalytics.events);
        run("PangSdkBridge.notifyLevelup 2");
        assertTrue(logged("ignore level up tracking. need login"));
        assertTrue(FirebaseAnalytics.events.stream().noneMatch(e -> e.startsWith("level_up")));

        // signed in with Facebook, its app events are set up too
        run("LoginBridge.setLoginStateCallback2", "facebook p2 p2@example.com", "LoginBridge.login2 1", "tap loginFaceBook");
        assertTrue(FirebaseAnalytics.events.contains("First_Login") && AppEventsLogger.events.contains("First_Login"));
        // Level 5 is reported at t=100, the first report, which goes out at once.
        run("clock 100", "PangSdkBridge.channelEnter world-1", "PangSdkBridge.notifyLevelup 5");
        assertTrue(FirebaseAnalytics.events.contains("level_up {level=5}"));
        assertTrue(AppEventsLogger.events.contains("fb_mobile_level_achieved {fb_level=5}"));
        // the first report goes at once; with nextsec 300 the next one waits 100 s and carries the latest level
        assertEquals("{\"level\":5}", sent("/Tracking/UserData").get(0).optJSONObject("data").toString());
        // Level 6 arrives inside the 100 s wait. At t=199 there is still only one report.
        run("PangSdkBridge.notifyLevelup 6", "clock 99");
        assertEquals(1, sent("/Tracking/UserData").size());
        // At t=200, exactly 100 s after the first report, the pending report goes out carrying 7.
        // Level 6 is never sent on its own.
        run("PangSdkBridge.notifyLevelup 7", "clock 1");
        List<JSONObject> reports = sent("/Tracking/UserData");
        assertEquals(2, reports.size());
        assertEquals(7, reports.get(1).optJSONObject("data").optInt("level"));
        // Level 4 is below the last reported 7, so even after a full period nothing follows.
        run("PangSdkBridge.notifyLevelup 4", "clock 300");
        assertEquals(2, sent("/Tracking/UserData").size());
    }

    @Test
    public void changedCharacterNameIsSentAsCharacterAdded() {
        startSdk();
        // Before login the name change is only logged. After login a single UserData request
        // carries both names, in order, under character_added.
        run("PangSdkBridge.notifyChangeName old new");
        assertTrue(logged("ignore character name tracking. need login"));
        login();
        run("PangSdkBridge.notifyChangeName old new");
        List<JSONObject> data = sent("/Tracking/UserData");
        assertEquals(1, data.size());
        assertEquals("{\"character_added\":[\"old\",\"new\"]}", data.get(0).optJSONObject("data").toString());
    }

    @Test
    public void heartbeatIntervalFollowsNextsec() throws Exception {
        // With nextsec 0 only the entry beat is sent; 1000 s later there is no repeat.
        game.server.setSetting("nextsec", 0);
        startSdk();
        login();
        run("PangSdkBridge.channelEnter world-1", "clock 1000");
        assertEquals(1, sent("/Tracking/InTheChannel").size());

        // -1: a period of 180 to 420 s
        game.server.setSetting("nextsec", -1);
        // Re-entering sends a beat at once (count 2). At 179 s, below the 180 s minimum, no loop
        // beat has come.
        run("PangSdkBridge.channelEnter world-1", "clock 179");
        assertEquals(2, sent("/Tracking/InTheChannel").size());
        // 179 + 241 = 420 s, the upper bound, so by then exactly one loop beat has been sent.
        run("clock 241");
        assertEquals(3, sent("/Tracking/InTheChannel").size());
    }

    @Test
    public void heartbeatStopsInTheBackgroundAndResumesWhenTheGameComesBack() {
        startSdk();
        login();
        run("PangSdkBridge.channelEnter world-1");
        // In the background, 900 s pass without a beat. After the foreground the loop waits a full
        // 300 s: nothing at 299 s, the second beat at 300 s.
        run("background", "clock 900");
        assertEquals(1, sent("/Tracking/InTheChannel").size());
        run("foreground", "clock 299");
        assertEquals(1, sent("/Tracking/InTheChannel").size());
        run("clock 1");
        assertEquals(2, sent("/Tracking/InTheChannel").size());
    }

    @Test
    public void sdkLogsGoOnlyWithTheirFlagBitCarryingTheDeviceUuid() throws Exception {
        // ANDROID_ID is set so the device_uuid field can be compared with a known value.
        Settings.Secure.putString(PangApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // With a flag other than the tracking bit, neither channelEnter nor notifyLevelup posts to
        // /SDKLog.
        game.server.setGameInformation("sdk_log_flag", 4096);
        startSdk();
        run("PangSdkBridge.channelEnter world-1", "PangSdkBridge.notifyLevelup 3");
        assertTrue(sent("/SDKLog").isEmpty());

        // the tracking bit: logged even before login
        game.server.setGameInformation("sdk_log_flag", 1048576);
        // The flag is changed on the server and initSdk runs again before channelEnter, with no
        // login in between.
        run("PangSdkBridge.initSdk", "tap buttonPositive", "tap buttonPositive", "PangSdkBridge.channelEnter world-1");
        List<JSONObject> logs = sent("/SDKLog");
        assertEquals(1, logs.size());
        assertEquals("device-1", logs.get(0).optString("device_uuid"));
        // The log field holds a JSON string, so it is parsed before TAG, FLAG and channel are
        // read.
        JSONObject log = new JSONObject(logs.get(0).optString("log"));
        assertEquals("enterChannel", log.optString("TAG"));
        assertEquals(1048576, log.optInt("FLAG"));
        assertEquals("world-1", log.optString("channel"));
        // The default of true would show if the key were absent, so userToken must be present and
        // false.
        assertEquals(false, log.optBoolean("userToken", true));
    }
}
