// Stand-in for the Mobile Ads SDK's reward item (plain stand-in, not the real library).
package com.google.android.gms.ads.r;

public final class b_2 {

    private final String type;
    private final int amount;

    b_2(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "RewardItem(" + type + ", " + amount + ")";
    }
}
