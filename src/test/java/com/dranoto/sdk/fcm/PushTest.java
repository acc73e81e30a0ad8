/*
 * Sends data messages through the test game's push command and inspects the notifications through
 * Robolectric's notification manager shadow. shown renders one notification by id as its channel,
 * title and text, which is how channel choice, localisation and dropped messages are checked. Taps
 * are followed through the content intent into NotificationEventActivity. That activity reports
 * the click to /Tracking/PushClicked and stores the extra payload in the config preferences. It
 * then finishes, or starts the game's launch activity when the game is in the background.
 */
package com.dranoto.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends GameTestBase {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /**
     * Returns null when no notification has this id, so dropped messages can be checked with
     * assertNull.
     */
    private static String shown(int id) {
        Notification n = notifications().getNotification(id);
        return n == null ? null : n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT);
    }

    private long pushClicks() {
        return game.server.getCalls().stream().filter(c -> c.path.equals("/Tracking/PushClicked")).count();
    }

    @Test
    public void aDataMessageBecomesANotificationThatOpensNotificationEventActivity() {
        run("push {\"title\":\"News\",\"content\":\"A new stage\",\"sortID\":\"7\",\"id\":\"12\",\"extra\":\"{\\\"gift\\\":1}\"}");
        // sortID becomes the notification id. With no channel in the message, the dranoto channel
        // is used.
        assertEquals("dranoto News: A new stage", shown(7));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.default_notification_channel_name), manager().getNotificationChannel("dranoto").getName());
        Notification n = notifications().getNotification(7);
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationEventActivity.class.getName(), tap.getComponent().getClassName());
        // The message's extra string travels in the tap intent unchanged and is read back through
        // getExtraPayload; id travels as a string extra.
        assertEquals("{\"gift\":1}", PangSdkMessagingService.getExtraPayload(tap));
        assertEquals("12", tap.getStringExtra("id"));
    }

    @Test
    public void eachNotificationsTapCarriesItsOwnMessage() {
        run("push {\"content\":\"A\",\"sortID\":\"1\",\"id\":\"11\",\"extra\":\"a\"}",
                "push {\"content\":\"B\",\"sortID\":\"2\",\"id\":\"22\",\"extra\":\"b\"}");
        // Notification 1 must still hold message A's id and extra after B is posted, so the second
        // message does not overwrite the first one's saved intent.
        Intent tap = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        assertEquals("11", tap.getStringExtra("id"));
        assertEquals("a", PangSdkMessagingService.getExtraPayload(tap));
    }

    @Test
    public void theTapReportsTheOpenAndTheClickKeepsTheExtraAndFinishes() {
        // No sortID is given, so this notification gets id 0, which tapnotification 0 then taps.
        run("push {\"content\":\"Gift\",\"id\":\"12\",\"extra\":\"{\\\"gift\\\":1}\"}", "tapnotification 0");
        assertTrue(FirebaseAnalytics.events.contains("open_from_notification"));
        assertEquals(1, pushClicks());
        // The click report carries the message id as a number, 12 from the string.
        assertEquals(12, game.server.getCalls().get(0).params.optInt("id"));
        assertEquals("{\"gift\":1}", game.game().getSharedPreferences("config", 0).getString("extra_notification_event", null));
        // The activity finished and the game is in front again.
        assertEquals(game.game(), game.top());
    }

    @Test
    public void theLanguagesPairTheChannelAndTheContentDecideTheNotification() {
        // Language setting 2 is applied before the pushes arrive, since the locale entries are
        // picked by the current language.
        run("pref SettingLanguage 2", "PangSdkBridge.applyLanguage",
                // the pair for "en"; no pair for "en": the plain title and content; a short pair: dropped
                "push {\"title\":\"T\",\"content\":\"C\",\"locale\":{\"ko\":[\"K\",\"k\"],\"en\":[\"E\",\"e\"]},\"sortID\":\"1\"}",
                "push {\"title\":\"T\",\"content\":\"C\",\"locale\":{\"ko\":[\"K\",\"k\"]},\"sortID\":\"2\"}",
                "push {\"title\":\"T\",\"content\":\"C\",\"locale\":{\"en\":[\"E\"]},\"sortID\":\"3\"}",
                // an empty content: none
                "push {\"title\":\"T\",\"content\":\"\",\"sortID\":\"4\"}",
                // a channel of its own; no title: the app's name; a sortID that is no number: id 0
                "push {\"content\":\"C\",\"channel\":{\"id\":\"events\",\"name\":\"Events\"},\"sortID\":\"five\"}");
        assertEquals("dranoto E: e", shown(1));
        assertEquals("dranoto T: C", shown(2));
        // A one-element pair drops the whole message instead of falling back to the plain title
        // and content.
        assertNull(shown(3));
        assertNull(shown(4));
        // sortID five is no number, so this one is id 0 on its own events channel, titled with the
        // app's name.
        assertEquals("events Example Game: C", shown(0));
        assertEquals("Events", manager().getNotificationChannel("events").getName());
    }

    @Test
    public void onlyNumberIdsAreReportedAndTheGameStartsOnlyWhenNotInFront() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Application app = RuntimeEnvironment.getApplication();
        // Android pauses the game before the tapped notification's activity is created over it
        instrumentation.callActivityOnPause(game.game());
        // Ids that are no number, zero, negative or absent are never reported, and the activity
        // still finishes each time.
        for (String id : new String[] {"abc", "0", "-3", null}) {
            Activity opened = Robolectric.buildActivity(NotificationEventActivity.class,
                    new Intent(app, NotificationEventActivity.class).putExtra("id", id)).create().get();
            assertTrue(opened.isFinishing());
        }
        assertEquals(0, pushClicks());
        // The game was only paused, so no launch activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // the game in the background: its launch activity is started
        instrumentation.callActivityOnStop(game.game());
        Robolectric.buildActivity(NotificationEventActivity.class, new Intent(app, NotificationEventActivity.class)).create();
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
