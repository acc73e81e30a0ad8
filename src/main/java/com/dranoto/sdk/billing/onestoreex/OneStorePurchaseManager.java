/*
 * Handles purchase, consume and consumable queries and routes each outcome to the caller. Each
 * public call stores its callback in a field and then starts the work. The matching protected
 * result method runs the base implementation first and then the stored callback. Purchases run in
 * OneStoreExActivity, which reports back through logPurchaseResult, while consume and query send
 * OneExConsume and OneExQueryConsume requests directly. Because only one callback of each kind is
 * held, a new call replaces the callback of any earlier call of the same kind that is still
 * pending.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.util.SdkGlobals;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;

public final class OneStorePurchaseManager extends PurchaseManager {

    /**
     * Stays null until the matching public call sets it. While null, results reach only the base
     * class.
     */
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    protected void onConsumeResult(BillingCallback.ConsumeResult result) {
        super.onConsumeResult(result);

        if (consumeCallback != null) {
            consumeCallback.onResult(result);
        }
    }

    /**
     * Called from OneStoreExActivity for both success and failure. It is protected, so the
     * activity in the same package can reach it.
     */
    @Override
    protected void logPurchaseResult(final BillingCallback.PurchaseResult result) {
        super.logPurchaseResult(result);

        if (purchaseCallback != null) {
            purchaseCallback.onResult(result);
        }
    }

    @Override
    protected void logQueryResult(BillingCallback.QueryResult result) {
        super.logQueryResult(result);

        if (queryCallback != null) {
            queryCallback.onResult(result);
        }
    }

    @Override
    public void consume(Activity activity, ConsumableReceipt receipt,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, receipt, callback);
        // Stored before the empty check, so even the immediate code 2 result reaches this
        // callback.
        this.consumeCallback = callback;

        if (receipt.isEmpty()) {
            onConsumeResult(new BillingCallback.ConsumeResult(2, "Parameter is null"));
            return;
        }

        // Server success gives the count of consumed items. A reply that reports failure gives
        // 1001 with result:message, and a failed request gives 1002 with its message.
        OneExConsume request = new OneExConsume(receipt.toJSONArray());
        request.send(new Request.OnRequestListener<OneExConsume>() {
            @Override
            public void onSuccess(OneExConsume data) {
                BillingCallback.ConsumeResult result;
                if (data.isSuccess()) {
                    result = new BillingCallback.ConsumeResult(data.getSuccessCount());
                } else {
                    result = new BillingCallback.ConsumeResult(1001,
                            data.getResult() + ":" + data.getMessage());
                }
                onConsumeResult(result);
            }

            @Override
            public void onFailure(OneExConsume data) {
                onConsumeResult(new BillingCallback.ConsumeResult(1002, data.getMessage()));
            }
        });
    }

    @Override
    public void consume(Activity activity, String productId, String orderId,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productId, orderId, callback);
        // Wraps one product id and order id into a receipt and reuses the receipt overload, so the
        // base consume runs for both overloads.
        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public void purchase(Activity activity, String productId, String payload, String
            channel, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);
        // Stored before the activity starts, because the activity later reports through
        // logPurchaseResult, which reads this field.
        purchaseCallback = callback;
        activity.startActivity(OneStoreExActivity.createIntent(activity, productId, payload, channel));
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        queryCallback = callback;

        final OneExQueryConsume request = new OneExQueryConsume();
        request.send(new Request.OnRequestListener<OneExQueryConsume>() {
            @Override
            public void onSuccess(OneExQueryConsume data) {
                BillingCallback.QueryResult result;
                if (data.isSuccess()) {
                    // A null or empty receipt counts as success with a null payload, not as an
                    // error.
                    if (data.getReceipt() == null || data.getReceipt().length() == 0) {
                        result = new BillingCallback.QueryResult(null);
                    } else {
                        try {
                            // The receipt is combined with the current session token. Any
                            // exception while building this payload becomes code 20.
                            String payload = buildReceiptPayload("onestore", data.getReceipt(),
                                    SdkGlobals.getSdkState().getSessionToken());
                            result = new BillingCallback.QueryResult(payload);
                        } catch (Exception e) {
                            result = new BillingCallback.QueryResult(20, "Parsing " +
                                    "error : query result data");
                        }
                    }
                } else {
                    // A reply that reports failure gives 1001 with result:message. A failed
                    // request gives 1002 with its message.
                    result = new BillingCallback.QueryResult(1001, data.getResult() + ":" +
                            data.getMessage());
                }
                logQueryResult(result);
            }

            @Override
            public void onFailure(OneExQueryConsume data) {
                logQueryResult(new BillingCallback.QueryResult(1002, data.getMessage()));
            }
        });
    }
}
