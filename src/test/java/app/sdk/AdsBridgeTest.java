/*
 * Drives the rewarded-ad bridge through the game driver and checks what it reports to AppActivity,
 * read from the recorded calls list. In these assertions result 0 rewards the player, 1 follows a
 * show with no ad ready, and 2 follows a failed load.
 */
package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranoto.sdk.GameTestBase;
import com.google.android.gms.ads.r.c_2;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsBridgeTest extends GameTestBase {

    private static boolean logged(String msg) {
        // True only when a message under the "legend" tag equals msg exactly; partial matches
        // don't count.
        return ShadowLog.getLogsForTag("legend").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void initLoadsTheAdAndShowRewardsClosesAndLoadsAgain() {
        run("AdsBridge.initAds", "AdsBridge.onResume");
        assertTrue(logged("onRewardedVideoAdLoaded"));
        assertTrue(calls().isEmpty());
        run("AdsBridge.showRewardedAd 1");
        assertEquals(Arrays.asList("AppActivity.onAdsResult(0)", "AppActivity.onAdsClosed()"), calls());
        // the close loaded the next ad: a second show rewards again
        run("AdsBridge.onPause", "AdsBridge.onResume", "AdsBridge.showRewardedAd 1");
        // Four calls now: the first show's reward and close, then this show's reward and close, so
        // index 2 is the new reward.
        assertEquals(4, calls().size());
        assertEquals("AppActivity.onAdsResult(0)", calls().get(2));
        // the game's activity ends: the ad is gone
        run("AdsBridge.onDestroy", "AdsBridge.showRewardedAd 1");
        assertEquals("AppActivity.onAdsResult(1)", calls().get(4));
    }

    @Test
    public void showBeforeTheLoadIsNotReadyAndAFailedLoadReportsFailure() {
        AdsBridge.initAds();
        AdsBridge.showRewardedAd(1); // the load has not completed yet
        assertEquals(Arrays.asList("AppActivity.onAdsResult(1)"), calls());
        // Settling lets the pending load finish, so the show after it rewards.
        game.settle();
        run("AdsBridge.showRewardedAd 1");
        assertEquals("AppActivity.onAdsResult(0)", calls().get(1));

        calls().clear();
        c_2.failNextLoad(3);
        run("AdsBridge.initAds");
        // With the next load made to fail, init reports 2 at once instead of loading quietly.
        assertEquals(Arrays.asList("AppActivity.onAdsResult(2)"), calls());
        run("AdsBridge.showRewardedAd 1");
        assertEquals("AppActivity.onAdsResult(1)", calls().get(1));
        // that show loaded the ad again: the next show rewards
        run("AdsBridge.showRewardedAd 1");
        assertEquals("AppActivity.onAdsResult(0)", calls().get(2));
    }
}
