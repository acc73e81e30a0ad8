/*
 * Runs a single purchase inside a WebView. createIntent packs product id, payload and channel into
 * extras. onCreate checks them, builds the order JSON and sends a BillingPayload request. On
 * success, loadPaymentPage opens the billing page with installer, SIM operator, advertising id and
 * the returned billing token as query parameters. The page reports back through PaymentJsBridge,
 * registered as IamPort, whose onResult hands a PurchaseResult to the shared
 * OneStorePurchaseManager and closes the activity; earlier failures go through reportError or
 * notifyError, and a later intent with a dranoto_sdk URI redirects the same WebView.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dranoto.sdk.ActivityIntents;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.StoreBillingBase;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneStoreExActivity extends StoreBillingBase {

    private WebView webView;

    /**
     * Called by OneStorePurchaseManager.purchase. onCreate reads back exactly these extra keys and
     * stops with code 2 if product id, payload or channel is null. extra_process is set to 1 but
     * is not read anywhere in this class.
     */
    static Intent createIntent(Activity activity, String productId, String payload, String channel) {
        Intent intent = ActivityIntents.createIntent(activity);

        intent.setClass(activity, OneStoreExActivity.class);
        intent.putExtra("extra_process", 1);
        intent.putExtra("extra_product_id", productId);
        intent.putExtra("extra_payload", payload);
        intent.putExtra("extra_channel", channel);

        return intent;
    }

    /**
     * Lets the nested bridge encrypt the page's result. Every checked exception from the base
     * encryption is passed on, and onResult catches them all as a single failure.
     */
    static String encryptPurchaseResult(String payload) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        return StoreBillingBase.encryptPayload(payload);
    }

    /**
     * Any exception from the advertising id lookup, and a null Info, both fall back to
     * UNKNOWN_ADID, so the query always has a value here.
     */
    private String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (adInfo != null) {
                return adInfo.getId();
            }
        } catch (Exception e) {
        }
        return "UNKNOWN_ADID";
    }

    private void loadPaymentPage(String billingToken) {
        try {
            // Encoding stops characters such as +, / and = in the token from breaking the query
            // string. UTF-8 is a charset every Java platform must support, so the catch is not
            // expected to run.
            billingToken = URLEncoder.encode(billingToken, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The data URI of the intent that started the activity, if present, decides whether a
        // callback target or the billing page is loaded.
        Uri callbackUrlData = getIntent().getData();

        // Example: with no installer, a SIM that is not ready and no ad id, this gives
        // ?install=UNKNOWN_INSTALLER&sim=UNKNOWN_SIM_OPERATOR&adid=UNKNOWN_ADID&billing_token=
        // followed by the encoded token.
        String query = "?install=" + getInstallerName() + "&sim=" + getSimOperator() + "&adid=" + getAdvertisingId() + "&billing_token=" + billingToken;

        // The WebView is attached before either load, so the page renders in this activity on both
        // paths.
        setContentView(webView);

        if (callbackUrlData != null) {
            String callbackUrl = callbackUrlData.toString();
            Logger.logDebugDev("OneStoreExActivity", "onCreate: " + callbackUrl);
            // Only the prefix text is checked, and the query built above is not used on this path.
            if (callbackUrl.startsWith("dranoto_sdk")) {
                // strip the "dranoto_sdk://" prefix
                webView.loadUrl(callbackUrl.substring(14));
                return;
            }
        }
        Logger.logDebugDev("OneStoreExActivity", "url=" + Constants.getBillingUrl() + query);
        webView.loadUrl(Constants.getBillingUrl() + query);
    }

    private OneStorePurchaseManager purchaseManager;

    /**
     * Takes the PurchaseManager singleton on first use and caches it. The cast throws
     * ClassCastException if that singleton is a different subclass.
     */
    private OneStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
        }

        return purchaseManager;
    }

    /**
     * A null or empty installer package name becomes UNKNOWN_INSTALLER.
     */
    private String getInstallerName() {
        String packageName = getPackageManager().getInstallerPackageName(getPackageName());
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        } else {
            return "UNKNOWN_INSTALLER";
        }
    }

    private String getSimOperator() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The operator code is read only when the SIM reports SIM_STATE_READY. A missing service
        // or any other SIM state gives UNKNOWN_SIM_OPERATOR.
        if (telephonyService == null || telephonyService.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return "UNKNOWN_SIM_OPERATOR";
        } else {
            return telephonyService.getSimOperator();
        }
    }

    /**
     * Used when the server answers with a rejection. The status and message go to the purchase
     * manager, which forwards them to the caller's purchase callback, and then the activity
     * closes.
     */
    @Override
    protected void reportError(int status, String message) {
        Logger.logDebugDev("OneStoreExActivity", status + " / " + message);
        getPurchaseManager().logPurchaseResult(new BillingCallback.PurchaseResult(status, message));
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String productId = intent.getStringExtra("extra_product_id");
        String payload = getIntent().getStringExtra("extra_payload");
        String channel = getIntent().getStringExtra("extra_channel");

        // Missing extras end the flow with code 2 before any WebView or network work is done.
        if (productId == null || payload == null || channel == null) {
            notifyError(2);
            return;
        }

        JSONObject orders;
        try {
            orders = buildOrderJson(payload, channel);
        } catch (JSONException e) {
            e.printStackTrace();
            // An order JSON that cannot be built ends the flow with code 3.
            notifyError(3);
            return;
        }

        // The WebView has to exist before the request is sent, because the success callback calls
        // loadPaymentPage, which uses it.
        webView = new WebView(this);
        webView.setWebViewClient(new OneStoreWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                PangSdkDialog.showMessageDialog(OneStoreExActivity.this, null, message, null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                });
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // The billing page is always fetched from the network, never from cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript must be enabled for the page to call IamPort.onResult.
        webView.addJavascriptInterface(new PaymentJsBridge(), "IamPort");

        // The mixed content and third-party cookie settings exist only from API 21, so they are
        // applied only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        BillingPayload billingPayload = new BillingPayload("onestore", productId, orders);

        billingPayload.send(new Request.OnRequestListener<BillingPayload>() {
            @Override
            public void onSuccess(BillingPayload data) {
                // A reply that arrives but reports failure gives 1001 with result:message. A
                // failed request gives 1002 through notifyError instead.
                if (!data.isSuccess()) {
                    reportError(1001, data.getResult() + ":" +
                            data.getMessage());
                } else {
                    loadPaymentPage(data.getData().getBillingToken());
                }
            }

            @Override
            public void onFailure(BillingPayload data) {
                notifyError(1002);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when this activity is already open and receives another intent. Only dranoto_sdk
        // URIs are acted on; any other intent leaves the current page as it is.
        Uri data = intent.getData();
        String target = data != null ? data.toString() : "";
        if (target.startsWith("dranoto_sdk")) {
            // strip the "dranoto_sdk://" prefix
            String targetUrl = target.substring(14);
            Logger.logDebugDev("OneStoreExActivity", "onNewIntent: " + targetUrl);
            webView.loadUrl(targetUrl);
        }
    }

    /**
     * Its methods are called by page script on a WebView thread, not on the main thread.
     */
    public class PaymentJsBridge {

        @JavascriptInterface
        public void onResult(boolean success, String payload) {
            Logger.logDebugDev("OneStoreExActivity", "onResult: " + success + " / " + payload);
            // A successful result is encrypted before it reaches the purchase callback. If
            // encryption fails, code 10 goes through notifyError and this method returns without
            // its own finish call.
            if (success) {
                try {
                    final BillingCallback.PurchaseResult result = new BillingCallback.PurchaseResult(encryptPurchaseResult(payload));
                    getPurchaseManager().logPurchaseResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(10);
                    return;
                }
            } else {
                // A failed payment carries code 6, with the page's payload as the message.
                BillingCallback.PurchaseResult result = new BillingCallback.PurchaseResult(6, payload);
                getPurchaseManager().logPurchaseResult(result);
            }

            // Both paths that reach this point close the activity after the manager has been told
            // the result.
            finish();
        }
    }
}
