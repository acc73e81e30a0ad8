/*
 * A base class that gives the SDK's activities a factory for intents kept inside their own
 * package, plus access to the SDK's shared state and preferences. Because ActivityIntents must
 * extend Activity, the nested State class extends SdkGlobals and forwards calls to its accessors,
 * which only subclasses can reach.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.Intent;

import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.util.SdkGlobals;

/**
 * Base of the SDK's own activities (the store activities and the notification one). It makes the
 * intent they are started with and gives them the SDK's shared state.
 */
public abstract class ActivityIntents extends Activity {

    /**
     * A fresh intent kept inside the calling activity's package. Callers set the class of the
     * activity to start and their extras on it.
     */
    public static Intent createIntent(Activity activity) {
        // Setting the package limits resolution to this app's components, so an intent with only a
        // class or action set cannot be matched by another app.
        return new Intent().setPackage(activity.getPackageName());
    }

    /**
     * The SDK's shared state: session token, user id, game information.
     */
    protected SdkGlobals.SdkState getSdkState() {
        return State.get();
    }

    protected Preferences getPreferences() {
        return State.preferences();
    }

    /**
     * SdkGlobals hands out its state to subclasses only.
     */
    private static final class State extends SdkGlobals {
        static SdkGlobals.SdkState get() {
            return getSdkState();
        }

        static Preferences preferences() {
            return getPreferences();
        }
    }
}
