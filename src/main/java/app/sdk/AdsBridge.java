/*
 * Connects a rewarded ad object to the game. initAds creates the object and attaches a listener.
 * showRewardedAd either calls w() or reports not-ready, and the listener passes close, reward and
 * failure events to AppActivity as integer codes. Every method uses the static rewardedAd field,
 * which is null until initAds runs, so initAds must be called first or the other methods throw
 * NullPointerException. The call rewardedAd.a(adUnitId, new a_2().a()) is made in three places: at
 * init, after each close, and whenever a show is tried while v() is false.
 */
package app.sdk;

import android.util.Log;

import com.google.android.gms.ads.j;

import org.cocos2dx.cpp.AppActivity;

public class AdsBridge {

    private static String adAppId = "ca-app-pub-0000000000000000~0000000000";
    private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private static com.google.android.gms.ads.r.c_2 rewardedAd;

    static String getAdUnitId() { return adUnitId; }

    /**
     * These are the codes passed to AppActivity.onAdsResult: 0 after a(rewardItem), 1 when
     * showRewardedAd finds v() false, and 2 from d(errorCode). They are public and not final, so
     * any code that writes to them changes what the game receives.
     */
    public static int notReadyCode = 1;
    public static int failedCode = 2;
    public static int rewardSuccessCode = 0;


    public static void showRewardedAd(int adSlot){

        if(rewardedAd.v())
        {
            rewardedAd.w();
        } else {
            // not loaded (e.g. the load failed): load again for a later show
            AppActivity.onAdsResult(notReadyCode);
            // The game gets notReadyCode right away. The request that follows uses the same unit
            // id and built argument as initAds.
            rewardedAd.a(getAdUnitId(), new com.google.android.gms.ads.d_2.a_2().a());
        }
    }

    public static void initAds() {

        // Initialize the Mobile Ads SDK.
        j.a(AppActivity.activity, adAppId);

        // Use an activity context to get the rewarded video instance.
        rewardedAd = j.a(AppActivity.activity);
        // One listener handles every request and show. Only c0, a(rewardItem) and d(errorCode)
        // reach the game; the other callbacks only log.
        rewardedAd.a(new com.google.android.gms.ads.r.d_2() {
            @Override
            public void m0() {
                Log.d("legend","onRewardedVideoAdLoaded");
            }

            @Override
            public void f0() {
                Log.d("legend","onRewardedVideoAdOpened");
            }

            @Override
            public void c0() {

                Log.d("legend","onRewardedVideoAdClosed");

                // 광고가 끝났을 때 바로 광고 로드한다.
                AppActivity.onAdsClosed();
                // The game is told about the close first. Then the initAds request is repeated, so
                // it does not wait for the next showRewardedAd.
                rewardedAd.a(getAdUnitId(), new com.google.android.gms.ads.d_2.a_2().a());
            }

            @Override
            public void a(com.google.android.gms.ads.r.b_2 rewardItem) {

                Log.d("legend","onRewarded: " +rewardItem);

                AppActivity.onAdsResult(rewardSuccessCode);
            }

            @Override
            public void d0() {
                Log.d("legend","onRewardedVideoAdLeftApplication");
            }

            @Override
            public void d(int errorCode) {

                Log.d("legend","onRewardedVideoAdFailedToLoad");

                // The errorCode argument is not passed on, so the game sees failedCode for every
                // value.
                AppActivity.onAdsResult(failedCode);
            }

            @Override
            public void A() {

                Log.d("legend","onRewardedVideoStarted");
            }

            @Override
            public void B() {

                Log.d("legend","onRewardedVideoCompleted");
                //광고 끝남
            }
        });
        rewardedAd.a(adUnitId, new com.google.android.gms.ads.d_2.a_2().a());
    }

    /**
     * onResume, onPause and onDestroy pass the activity on to rewardedAd, so initAds must have run
     * before any of them.
     */
    public static void onResume(){
        rewardedAd.b(AppActivity.activity);
    }

    public static void onPause(){
        rewardedAd.c(AppActivity.activity);
    }

    public static void onDestroy() { rewardedAd.a(AppActivity.activity); }
}
