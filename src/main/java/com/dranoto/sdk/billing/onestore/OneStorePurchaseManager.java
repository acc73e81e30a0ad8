/*
 * Launches the billing activity for purchase, query and consume requests and passes its results
 * back to the caller. Each request method stores its callback in a per-kind field before starting
 * the intent. The result methods, which the activity calls, run the base behaviour first and then
 * the stored callback if one is set. A later request of the same kind replaces the stored
 * callback, and callbacks are not cleared after delivery.
 */
package com.dranoto.sdk.billing.onestore;

import android.app.Activity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

public final class OneStorePurchaseManager extends PurchaseManager {

    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;

    private BillingCallback<BillingCallback.QueryResult> queryCallback;

    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    /**
     * The super call runs before the caller's callback sees the result.
     */
    @Override
    protected void onConsumeResult(BillingCallback.ConsumeResult consumeResult) {
        super.onConsumeResult(consumeResult);

        if (consumeCallback != null) {
            consumeCallback.onResult(consumeResult);
        }
    }

    @Override
    protected void logPurchaseResult(BillingCallback.PurchaseResult purchaseResult) {
        super.logPurchaseResult(purchaseResult);

        if (purchaseCallback != null) {
            purchaseCallback.onResult(purchaseResult);
        }
    }

    @Override
    protected void logQueryResult(BillingCallback.QueryResult queryResult) {
        super.logQueryResult(queryResult);

        if (queryCallback != null) {
            queryCallback.onResult(queryResult);
        }
    }

    @Override
    public void consume(Activity activity, ConsumableReceipt consumable, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, consumable, callback);

        this.consumeCallback = callback;

        activity.startActivity(OneStoreActivity.createConsumeIntent(activity, consumable));
    }

    /**
     * Wraps productId and orderId in a receipt and delegates to the other overload, so both
     * super.consume overloads run for one call.
     */
    @Override
    public void consume(Activity activity, String productId, String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productId, orderId, callback);

        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public void purchase(Activity activity, String productId, String payload, String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);

        // The callback is stored before startActivity, so it is set by the time the activity
        // reports.
        this.purchaseCallback = callback;

        activity.startActivity(OneStoreActivity.createPurchaseIntent(activity, productId, payload, channel));
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);

        this.queryCallback = callback;

        activity.startActivity(OneStoreActivity.createQueryIntent(activity));
    }
}
