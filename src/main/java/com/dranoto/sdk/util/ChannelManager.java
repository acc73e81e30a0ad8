/*
 * Counts started activities across the whole app. The first start from zero fires onResume on
 * every listener, and the last stop fires onPause. getInstance needs a context whose application
 * context is an Application, because the single instance registers itself for lifecycle callbacks
 * there. Listeners are never removed.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners when the app goes to the background (no activity started) and when it comes
 * back, fed by the application's activity lifecycle.
 */
public final class ChannelManager implements Application.ActivityLifecycleCallbacks {

    private static ChannelManager instance;

    /**
     * A copy-on-write set, so a listener can register while a notification loop is running over
     * it.
     */
    private final Set<ChannelListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Moving between two activities keeps it above zero, because the new one starts before the old
     * one stops, so no pause fires.
     */
    private int startedCount;

    private ChannelManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized ChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelManager((Application) context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A listener is kept once, however often it registers.
     */
    public void register(ChannelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 notifies.
        if (startedCount++ == 0) {
            for (ChannelListener listener : listeners) {
                listener.onResume();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero when a stop arrives for an activity that started
        // before this was registered.
        if (startedCount > 0 && --startedCount == 0) {
            for (ChannelListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface ChannelListener {
        void onPause();

        void onResume();
    }
}
