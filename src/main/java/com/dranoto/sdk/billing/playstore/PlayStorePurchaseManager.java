/*
 * Implements the Play store PurchaseManager by starting GooglePurchaseActivity for each request
 * and relaying that activity's results to the caller. Each public entry point calls the base
 * method, stores the callback in the field for its kind, then starts the activity with the
 * matching intent. The activity later calls the protected result methods, which run the base logic
 * before invoking the stored callback.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

/**
 * 구글 플레이 스토어의 in-App 결제를 수행하는 Manager ( {@link PurchaseManager} )<br>
 * 발생하는 결과를 처리하기 위해 내부적으로 {@link GooglePurchaseActivity} 를 사용한다
 */
public final class PlayStorePurchaseManager extends PurchaseManager {

    /**
     * One callback per kind. A second request of the same kind before the first finishes replaces
     * it, and the result then reaches only the newer callback.
     */
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    protected void logQueryResult(BillingCallback.QueryResult result) {
        super.logQueryResult(result);
        // The null check lets the activity report a result even when no callback was stored.
        if (queryCallback != null) queryCallback.onResult(result);
    }

    @Override
    protected void logPurchaseResult(BillingCallback.PurchaseResult result) {
        super.logPurchaseResult(result);
        if (purchaseCallback != null) purchaseCallback.onResult(result);
    }

    @Override
    protected void onConsumeResult(BillingCallback.ConsumeResult result) {
        super.onConsumeResult(result);
        if (consumeCallback != null) consumeCallback.onResult(result);
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);

        queryCallback = callback;
        activity.startActivity(GooglePurchaseActivity.newQueryIntent(activity));
    }

    @Override
    public void purchase(Activity activity,
                         String productId, String orderId, String channelId,
                         BillingCallback<BillingCallback.PurchaseResult> callback)
    {
        super.purchase(activity, productId, orderId, channelId, callback);

        purchaseCallback = callback;
        activity.startActivity(GooglePurchaseActivity.newPurchaseIntent(activity, productId, orderId, channelId));
    }

    @Override
    public void consume(Activity activity,
                        String productId, String orderId,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productId, orderId, callback);
        // Both base consume overloads run on this path, because the delegated call also invokes
        // super.consume with the receipt.
        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public void consume(Activity activity, ConsumableReceipt receipt, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, receipt, callback);
        consumeCallback = callback;
        activity.startActivity(GooglePurchaseActivity.newConsumeIntent(activity, receipt));
    }
}
