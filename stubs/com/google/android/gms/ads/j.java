// Stand-in for the Mobile Ads SDK's entry point (plain stand-in, not the real library): set-up with the
// app id, and the rewarded-video ad for an activity.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.r.c_2;

public final class j {

    private j() {
    }

    /** initialize(context, appId): nothing to set up in the stand-in. */
    public static void a(Context context, String appId) {
    }

    /** getRewardedVideoAdInstance. */
    public static c_2 a(Context context) {
        // A new ad comes back on every call, while the real getRewardedVideoAdInstance returns one
        // shared singleton.
        return new c_2();
    }
}
