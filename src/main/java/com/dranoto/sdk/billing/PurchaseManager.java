/*
 * Gives out one shared purchase manager, chosen on first use by a store code that
 * AppUtils.StoreDetector derives from the package name. The methods in this base class only send
 * SDKLog events, each gated by its own GameFlags bit. purchase and queryConsumable log the
 * request, and logPurchaseResult and logQueryResult log the outcome, using one bit for success and
 * another for failure. Payload building and encryption are inherited from BillingPayloads.
 */
package com.dranoto.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.GameFlags;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;

public class PurchaseManager extends BillingPayloads implements BillingApi {

    /**
     * This is protected so that only subclasses, such as the store managers built in
     * InstanceHolder, or this package create instances.
     */
    protected PurchaseManager() {

    }

    /**
     * Re-exposes the inherited receipt builder without change: it returns encrypted JSON with
     * "key" and "data" fields.
     */
    protected static String buildReceiptPayload(String market, JSONArray receipt, String userToken) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return BillingPayloads.buildReceiptPayload(market, receipt, userToken);
    }

    /**
     * InstanceHolder is initialised on the first call, so store detection runs once and the JVM
     * makes that setup thread-safe; this returns null when the store code is neither 1 nor 2.
     */
    public static PurchaseManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The body is empty here, so a consume result is ignored unless a subclass overrides this.
     */
    protected void onConsumeResult(BillingCallback.ConsumeResult result) {

    }

    protected void logPurchaseResult(BillingCallback.PurchaseResult result) {
        SDKLog.Builder builder;

        // Success and failure use different flag bits, so either kind can be logged without the
        // other.
        if (result.isSuccess()) {
            if (!GameFlags.hasFlag(16384))
                return;

            // Only the raw purchase data string is logged on success, with no message or response
            // code.
            builder = new SDKLog.Builder(16384, "onPurchase")
                    .put("result", result.getPurchaseResult());
        } else {
            if (!GameFlags.hasFlag(32768))
                return;

            builder = new SDKLog.Builder(32768, "onPurchaseError")
                    .put("message", result.getMessage())
                    .put("response", result.getResponse());
        }

        // Passes null to send, the same as every log call in this class.
        builder.build().send(null);
    }

    protected void logQueryResult(BillingCallback.QueryResult result) {
        PSRequest sdkLog;

        if (result.isSuccess()) {
            if (!GameFlags.hasFlag(65536))
                return;

            // The success log carries only the event name, not the query result data.
            sdkLog = new SDKLog.Builder(65536, "onQueryConsumable")
                    .build();

        } else {
            if (!GameFlags.hasFlag(131072))
                return;

            sdkLog = new SDKLog.Builder(131072, "onQueryConsumableError")
                    .put("message", result.getMessage())
                    .put("response", result.getResponse())
                    .build();
        }

        sdkLog.send(null);
    }

    /**
     * Both consume overloads have empty bodies in this class, so the callback is never invoked
     * from here.
     */
    public void consume(Activity activity, ConsumableReceipt receipt, BillingCallback<BillingCallback.ConsumeResult> callback) {

    }

    public void consume(Activity activity, String sku, String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {

    }

    /**
     * Build info is added only when it can be read.
     */
    public void purchase(final Activity activity, String sku, final String payload, String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {

        // Logging is skipped entirely when flag 4 is off, and nothing else happens in this method
        // at this level.
        if (GameFlags.hasFlag(4)) {
            SDKLog.Builder builder = new SDKLog.Builder(4, "purchase");
            builder.put("productId", sku);
            builder.put("channel", channel);
            builder.put("payload", payload);

            AppUtils.BuildConfigReader.BuildInfo buildInfo = AppUtils.BuildConfigReader.getBuildInfo(activity);

            // getBuildInfo can return null, in which case the log is sent without buildType or
            // debugable.
            if (buildInfo != null) {
                builder.put("buildType", buildInfo.getBuildType())
                        .put("debugable", buildInfo.isDebug());
            }

            builder.build().send(null);
        }
    }

    public void queryConsumable(final Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {

        // As in purchase, this base version only logs, and the callback is not used.
        if (GameFlags.hasFlag(8)) {
            new SDKLog.Builder(8, "queryConsumable").build().send(null);
        }
    }

    /**
     * The static initialiser runs once and picks the concrete manager class by store code.
     */
    private static class InstanceHolder {
        private static final PurchaseManager instance;

        static {
            Context context = PangApplication.getApplication();
            // Reads the application context from PangApplication, so that must be available before
            // getInstance is first called.
            int store = AppUtils.StoreDetector.detectStore(context.getPackageName());

            // 1: Play Store, 2: ONE store
            switch (store) {
                case 1:
                    instance = new com.dranoto.sdk.billing.playstore.PlayStorePurchaseManager();
                    break;

                case 2:
                    // Stays false if the boolean resource is missing or the lookup throws, which
                    // selects the standard ONE store manager.
                    boolean externalBillingEnabled = false;
                    try {
                        externalBillingEnabled = context.getResources().getBoolean(R.bool.onestore_externalbilling);
                    } catch (Exception e) {
                    }
                    // The onestore_externalbilling resource chooses between the onestoreex and
                    // onestore implementations.
                    if (externalBillingEnabled) {
                        instance = new com.dranoto.sdk.billing.onestoreex.OneStorePurchaseManager();
                    } else {
                        instance = new com.dranoto.sdk.billing.onestore.OneStorePurchaseManager();
                    }
                    break;

                default:
                    // Any other store code leaves the singleton null, and callers of getInstance
                    // must handle that.
                    instance = null;
            }
        }
    }
}
