/*
 * Publishes the running application in a static field for code that has no Context, and tracks the
 * component of the app's activity now in front through the lifecycle callbacks it registers on
 * itself. Both fields are set from callbacks, so getApplication is null until onCreate has run.
 * onActivityStarted and onActivityResumed record the current component, and onActivityStopped
 * clears it only when the stopped activity is still the one recorded.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.dranoto.sdk.util.ChannelManager;
import com.google.firebase.FirebaseApp;

/**
 * The game's application. It keeps the running instance for the SDK and tracks which of the app's
 * activities is in front.
 */
public class PangApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that reads from other threads see the latest value written on the main thread.
     */
    private static volatile PangApplication application;
    private static volatile ComponentName currentComponentName;

    public static PangApplication getApplication() {
        return application;
    }

    /**
     * @return the component of the app's activity now in front, or null when none is.
     */
    public static ComponentName getCurrentComponentName() {
        return currentComponentName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Registered in onCreate, before any activity exists, so the first activity's start is
        // already tracked.
        registerActivityLifecycleCallbacks(this);
        ChannelManager.getInstance(this);
        FirebaseApp.initializeApp(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentComponentName = activity.getComponentName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    // Kept from started (and resumed) until stopped, not only while resumed: the activity below stays
    // in front, visible, while another one (a tapped notification's) is created over it after pausing it.
    @Override
    public void onActivityStarted(Activity activity) {
        currentComponentName = activity.getComponentName();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Example: A is in front and B starts over it, so B is recorded; when A then stops, its
        // name no longer matches and B stays recorded.
        if (activity.getComponentName().equals(currentComponentName)) {
            currentComponentName = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
