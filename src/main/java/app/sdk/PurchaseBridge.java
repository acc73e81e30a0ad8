/*
 * Passes store operations from the game to PurchaseManager and returns their results to
 * AppActivity. queryConsumables forwards the queryConsumable result, purchase2 buys an sku with a
 * developer id, and consume2 consumes by token and order id. Each callback runs whenever the
 * manager answers, so the game must handle results arriving later.
 */
package app.sdk;

import android.util.Log;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.PurchaseManager;

import org.cocos2dx.cpp.AppActivity;

public class PurchaseBridge
{

    /**
     * The purchase2 callback reads this field when the result arrives, not when purchase2 is
     * called. The caller must set it beforehand, and a write made before the result arrives
     * changes the id that is reported.
     */
    public static int purchaseRequestId;

    public static void queryConsumables()
    {
        Log.d("legend","purchaseQuery");

        PurchaseManager.getInstance().queryConsumable(AppActivity.activity, new BillingCallback<BillingCallback.QueryResult>() {
            @Override
            public void onResult(BillingCallback.QueryResult res) {
                // On success, onPurchaseQueryEnd is always sent, even when there is no result to
                // forward. On failure the game gets neither call, only a log line.
                if (res.isSuccess()) {
                    Log.d("legend","Purchase Query Success");
                    if (res.getQueryResult() != null) {
                        AppActivity.onPurchaseQuery(res.getQueryResult());
                    }

                    AppActivity.onPurchaseQueryEnd();
                } else {
                    Log.d("legend","Purchase Query Failed");
                }
            }
        });
    }

    public static void purchase2(String sku, String developerId)
    {
        Log.d("legend","purchase: "+sku+", "+developerId);

        PurchaseManager.getInstance().purchase(
            AppActivity.activity,
            sku,
            "",
            developerId,
            new BillingCallback<BillingCallback.PurchaseResult>()
            {
                @Override
                public void onResult(BillingCallback.PurchaseResult res) {
                    if (res.isSuccess()) {
                        Log.d("legend","Purchase Success");
                        AppActivity.onPurchase(purchaseRequestId, res.getPurchaseResult());
                    } else {
                        Log.d("legend","Purchase Failed");
                        // On failure, the first argument is res.getResponse() in place of
                        // purchaseRequestId, and the result string is empty.
                        AppActivity.onPurchase(res.getResponse(), "");

                    }
                }
            }
       );
    }

    public static void consume2(String token, String orderId)
    {
        Log.d("legend","purchaseConsume: "+token+", "+orderId);

        PurchaseManager.getInstance().consume(
            AppActivity.activity,
            token,
            orderId,
            new BillingCallback<BillingCallback.ConsumeResult>() {
                @Override
                public void onResult(BillingCallback.ConsumeResult res) {
                    // The consume result is only logged; the game is not notified either way.
                    Log.d("legend",(res.isSuccess()? "Consume Success: ": "Consume Failed: ") + res.getMessage());
                }
            }
        );
    }
}
