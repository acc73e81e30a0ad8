// Stand-in for the Mobile Ads SDK's rewarded-video listener (plain stand-in, not the real library).
package com.google.android.gms.ads.r;

public interface d_2 {
    /** Loaded. */
    void m0();

    /** Opened. */
    void f0();

    /** Closed. */
    void c0();

    /** Rewarded. */
    void a(b_2 rewardItem);

    /** Left the application. */
    void d0();

    /** Failed to load, with an error code. */
    void d(int errorCode);

    /** Video started. */
    void A();

    /** Video completed. */
    void B();
}
