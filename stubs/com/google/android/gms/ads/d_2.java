// Stand-in for the Mobile Ads SDK's ad request and its builder (plain stand-in, not the real library).
package com.google.android.gms.ads;

public final class d_2 {

    private d_2() {
    }

    public static final class a_2 {
        /** build. */
        public d_2 a() {
            return new d_2();
        }
    }
}
