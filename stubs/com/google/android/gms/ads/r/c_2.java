// Stand-in for the Mobile Ads SDK's rewarded-video ad (plain stand-in, not the real library): a load
// completes on the main looper after the call (failing only when a test called failNextLoad), and showing
// a loaded ad plays it through: opened, started, completed, rewarded, closed.
package com.google.android.gms.ads.r;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class c_2 {

    private static Integer nextLoadError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private d_2 listener;
    private boolean loaded;

    /** The next load of any rewarded-video ad fails with this error code. */
    public static synchronized void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    private static synchronized Integer takeNextLoadError() {
        Integer error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    /** setRewardedVideoAdListener. */
    public void a(d_2 listener) {
        this.listener = listener;
    }

    /** loadAd. */
    public void a(String adUnitId, com.google.android.gms.ads.d_2 request) {
        // The ad unit id and request are ignored: the load never uses the network, and it succeeds
        // unless failNextLoad was called.
        final Integer error = takeNextLoadError();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    if (listener != null) listener.d(error);
                    return;
                }
                loaded = true;
                if (listener != null) listener.m0();
            }
        });
    }

    /** isLoaded. */
    public boolean v() {
        return loaded;
    }

    /** show: plays a loaded ad through. */
    public void w() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.f0();
                listener.A();
                listener.B();
                // The reward is always type "reward" with amount 1, while the SDK gives the reward
                // set up for the ad unit.
                listener.a(new b_2("reward", 1));
                listener.c0();
            }
        });
    }

    /** resume. */
    public void b(Context context) {
    }

    /** pause. */
    public void c(Context context) {
    }

    /** destroy: the ad is dropped with its listener. */
    public void a(Context context) {
        listener = null;
        loaded = false;
    }
}
