/*
 * Checks the push token path. The SDK start keeps the token stored in the firebase.iid
 * preferences, and the login sends that token as the device push_id. FcmTokenRequestHelper fetches
 * once per helper and answers every later caller from that first result, a null from a failed
 * fetch included.
 */
package com.dranoto.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranoto.sdk.GameTestBase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FcmTokenTest extends GameTestBase {

    /**
     * The token as stored under firebase.iid, which both tests use as the expected value.
     */
    private static String storedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firebase.iid", 0).getString("token", null);
    }

    @Test
    public void theStartKeepsThePushTokenThatTheLoginSendsAsPushId() throws Exception {
        startSdk();
        assertNotNull(state().getDeviceToken());
        assertEquals(storedToken(), state().getDeviceToken());
        run("LoginBridge.setLoginStateCallback2", "google p1 p1@example.com", "LoginBridge.login2 1", "tap loginGoogle");
        String pushId = game.server.getCalls().stream().filter(c -> c.path.equals("/Login")).findFirst().get()
                .params.getJSONObject("device").getString("push_id");
        assertEquals(state().getDeviceToken(), pushId);
    }

    @Test
    public void theTokenIsFetchedOnceAndAFailedFetchAnswersNull() {
        List<String> answers = new ArrayList<>();
        FcmTokenRequestHelper helper = new FcmTokenRequestHelper();
        helper.requestToken(answers::add);
        helper.requestToken(answers::add);
        // Answers are delivered on the main looper, so nothing has arrived until it is idled. Both
        // waiting callers then get the same token.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(storedToken(), storedToken()), answers);
        // no second fetch: a failure set up now does not reach the next caller
        FirebaseInstanceId.failNext(new IOException("SERVICE_NOT_AVAILABLE"));
        // This helper already holds a result, so the caller is answered at once without another
        // fetch, and the queued failure stays unused.
        helper.requestToken(answers::add);
        assertEquals(storedToken(), answers.get(2));

        answers.clear();
        // A new helper fetches anew, so the queued failure hits it. Its null answer is then kept
        // and given to the next caller too.
        FcmTokenRequestHelper failing = new FcmTokenRequestHelper();
        failing.requestToken(answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        failing.requestToken(answers::add);
        assertEquals(2, answers.size());
        assertEquals(null, answers.get(0));
        assertEquals(null, answers.get(1));
    }
}
