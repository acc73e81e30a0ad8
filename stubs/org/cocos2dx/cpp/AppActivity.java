// Stand-in for the game's activity (plain stand-in for the cocos2d-x host): keeps itself in `activity`
// when created, hands key presses to the SDK first, and each callback the bridges call prints its name and
// arguments and adds that line to `calls`.
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dranoto.sdk.PangSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppActivity extends Activity {

    public static Activity activity;
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return PangSdk.dispatchKeyEvent(this, event, true) || super.dispatchKeyEvent(event);
    }

    private static void call(String name, Object... args) {
        StringBuilder line = new StringBuilder("AppActivity.").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String text = line.append(')').toString();
        calls.add(text);
        System.out.println(text);
    }

    public static void onAdsResult(int result) {
        call("onAdsResult", result);
    }

    public static void onAdsClosed() {
        call("onAdsClosed");
    }

    public static void onLogout() {
        call("onLogout");
    }

    public static void onLoginSuccess(int requestId, String accessToken, String extra) {
        call("onLoginSuccess", requestId, accessToken, extra);
    }

    public static void onLoginFailed(int requestId, int errorCode) {
        call("onLoginFailed", requestId, errorCode);
    }

    public static void onPurchaseQuery(String result) {
        call("onPurchaseQuery", result);
    }

    public static void onPurchaseQueryEnd() {
        call("onPurchaseQueryEnd");
    }

    public static void onPurchase(int requestIdOrResponse, String result) {
        call("onPurchase", requestIdOrResponse, result);
    }

    public static void OnOpenCSFailed() {
        call("OnOpenCSFailed");
    }
}
