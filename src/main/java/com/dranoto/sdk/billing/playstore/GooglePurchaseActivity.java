/*
 * Runs one Google Play in-app billing operation (query, purchase or consume), chosen by the
 * integer extra that each static factory puts in its intent (0, 1 or 2). onCreate reads that extra
 * and its inputs into fields, then creates a BillingHelper and starts setup. The setup listener
 * queries the inventory, and queryInventory branches on processType. A purchase is first
 * registered with the server and only then opens the Play purchase flow. A consume matches owned
 * purchases against the receipt's order ids. Outcomes go to the PlayStorePurchaseManager singleton
 * through its result methods, and the activity then finishes.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.dranoto.sdk.ActivityIntents;
import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.StoreBillingBase;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글 Play store 의 Billing in-app 결제 처리를 담당하는 Activity<br>
 * purchase / consume 모든 구글 인앱결재 처리를 전담하며,<br>
 * 결과를 처리하고, 화면이 뜨지 않도록 Activity 를 닫아주는 역할까지 수행한다
 */
public final class GooglePurchaseActivity extends StoreBillingBase {

    /**
     * Operation selector copied from the intent extra: 0 query, 1 purchase, 2 consume. It is -1
     * when the extra is absent, and reportError reads it to pick which manager method gets the
     * error.
     */
    private int processType;
    /**
     * Set from the server reply in launchPurchaseFlow and later combined with the purchase JSON in
     * purchaseListener, so it is null until that reply arrives.
     */
    private String billingToken;

    /**
     * Built in onCreate only after the extras pass their checks and the license key string is
     * non-empty, so it stays null on those early exits.
     */
    private BillingHelper billingHelper;

    /**
     * Set only for process type 2; productId and payloadJson below are set only for process type
     * 1.
     */
    private ConsumableReceipt receipt;
    /**
     * Built from the order and channel ids in onCreate. It is sent to the server and also passed,
     * as a string, as the last argument of the Play purchase flow.
     */
    private JSONObject payloadJson;
    private String productId;

    private PlayStorePurchaseManager purchaseManager;

    private static final String EXTRA_PROCESS = "extra_process";
    private static final String EXTRA_PRODUCT_ID = "extra_product_id";
    private static final String EXTRA_PAYLOAD = "extra_payload";
    private static final String EXTRA_CHANNEL = "extra_channel";
    private static final String EXTRA_CONSUMABLE = "extra_consumable";

    /**
     * Query needs no other extras; the inventory result decides what is reported.
     */
    static Intent newQueryIntent(Activity activity) {
        return ActivityIntents.createIntent(activity).setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, 0);
    }

    /**
     * The payload extra carries the order id, which onCreate reads back under that name.
     */
    static Intent newPurchaseIntent(Activity activity, String productId, String payload, String channel) {
        return ActivityIntents.createIntent(activity).setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, 1)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_CHANNEL, channel);
    }

    static Intent newConsumeIntent(Activity activity, ConsumableReceipt receipt) {
        return ActivityIntents.createIntent(activity).setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, 2)
                .putExtra(EXTRA_CONSUMABLE, receipt);
    }

    /**
     * Lazily casts the PurchaseManager singleton; if the singleton is another subclass, the cast
     * throws ClassCastException here.
     */
    private PlayStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = (PlayStorePurchaseManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    /**
     * Registers the product and order JSON with the server first; the Play flow opens only after
     * the server answers with success.
     */
    private void launchPurchaseFlow() {
        new BillingPayload("google", productId, payloadJson)
                .send(new Request.OnRequestListener<BillingPayload>() {
                    @Override
                    public void onFailure(BillingPayload payload) {
                        // A transport failure uses notifyError, while a server reply that is not
                        // success goes to reportError with its result and message joined by a
                        // colon.
                        notifyError(1002);
                    }

                    @Override
                    public void onSuccess(BillingPayload payload) {
                        if (payload.isSuccess()) {
                            billingToken = payload.getData().getBillingToken();
                            // The token must be stored before the flow starts, because
                            // purchaseListener reads it when Play reports the purchase.
                            billingHelper.launchPurchaseFlow(GooglePurchaseActivity.this, productId, 1001, purchaseListener, payloadJson.toString());
                        } else {
                            reportError(1001, payload.getResult() + ":" + payload.getMessage());
                        }
                    }
                });
    }

    /**
     * Returning true without calling super swallows every touch event, so nothing in this window
     * reacts to touches while billing runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return true;
    }

    private void queryInventory() {
        billingHelper.queryInventoryAsync(new BillingHelper.InventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    reportError(result.getResponseCode(), result.getMessage());
                } else {
                    switch (processType) {
                        case 0:
                            String queryResult = null;
                            // With no owned purchases, queryResult stays null and a QueryResult
                            // built from null is still reported as a normal result, not an error.
                            if (inventory.getPurchaseKeys().size() > 0) {
                                JSONArray payloadPurchaseReceipts = new JSONArray();
                                try {
                                    for (String key : inventory.getPurchaseKeys()) {
                                        payloadPurchaseReceipts.put(new JSONObject(inventory.getPurchase(key).getOriginalJson()));
                                    }
                                    queryResult = StoreBillingBase.buildReceiptPayload("google", payloadPurchaseReceipts, getSdkState().getSessionToken());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    notifyError(20);
                                    return;
                                }
                                Logger.logDebugDev("GooglePurchaseActivity", "onQueryInventoryFinished: " + payloadPurchaseReceipts.toString());
                            }
                            getPurchaseManager().logQueryResult(new BillingCallback.QueryResult(queryResult));
                            finish();
                            break;
                        case 1:
                            launchPurchaseFlow();
                            break;
                        case 2:
                            List<Purchase> iabPurchaseList = new ArrayList<>();
                            List<String> purchaseKeysFromGoogle = inventory.getPurchaseKeys();
                            // Loops over the smaller side. Example: Google holds 2 keys and the
                            // receipt lists 3 products, so 2 < 3 and each Google key is checked
                            // against the receipt's order id for that key. Otherwise each receipt
                            // product is looked up in the inventory, where a missing purchase
                            // gives null and is skipped. Order ids match ignoring case.
                            if (purchaseKeysFromGoogle.size() < receipt.size()) {
                                for (String key : purchaseKeysFromGoogle) {
                                    Purchase purchase = inventory.getPurchase(key);
                                    if (purchase.getOrderId() != null && purchase.getOrderId().equalsIgnoreCase(receipt.getOrderId(key))) {
                                        iabPurchaseList.add(purchase);
                                    }
                                }
                            } else {
                                for (String sku : receipt.getProductIdSet()) {
                                    Purchase purchase = inventory.getPurchase(sku);
                                    if (purchase != null && purchase.getOrderId() != null && purchase.getOrderId().equalsIgnoreCase(receipt.getOrderId(sku))) {
                                        iabPurchaseList.add(purchase);
                                    }
                                }
                            }
                            // With no match, consumeAsync is never called with an empty list.
                            if (iabPurchaseList.size() == 0) {
                                // 소비할 상품이 구글 인벤토리에 없음 !
                                notifyError(12);
                                return;
                            }
                            consumePurchases(iabPurchaseList);
                            break;
                    }
                }
            }
        });
    }

    private void consumePurchases(List<Purchase> iabPurchaseList) {
        billingHelper.consumeAsync(iabPurchaseList, new BillingHelper.ConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                // Example: three results with two successes reports ConsumeResult(2). A partial
                // success still goes through onConsumeResult, not through reportError.
                int cntSuccess = 0;
                for (IabResult result: results) {
                    if (result.isSuccess()) cntSuccess++;
                }
                getPurchaseManager().onConsumeResult(new BillingCallback.ConsumeResult(cntSuccess));
                finish();
            }
        });
    }

    /**
     * Routes an error to the manager method for the current operation. Any other process type only
     * finishes.
     */
    @Override
    protected void reportError(int errorCode, String msg) {
        switch (processType) {
            case 0:
                getPurchaseManager().logQueryResult(new BillingCallback.QueryResult(errorCode, msg));
                break;
            case 1:
                getPurchaseManager().logPurchaseResult(new BillingCallback.PurchaseResult(errorCode, msg));
                break;
            case 2:
                getPurchaseManager().onConsumeResult(new BillingCallback.ConsumeResult(errorCode, msg));
                break;
            default:
                break;
        }
        finish();
    }

    BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
        @Override
        public void onSetupFinished(IabResult result) {
            // On setup failure the inventory is never queried.
            if (result.isFailure()) {
                reportError(result.getResponseCode(), result.getMessage());
            } else {
                queryInventory();
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult aResult, Purchase aPurchase) {
            if (aResult.isFailure()) {
                reportError(aResult.getResponseCode(), aResult.getMessage());
            } else {
                try {
                    // finish runs only after the result is logged. If building the payload throws,
                    // notifyError(10) is called and this finish is skipped.
                    getPurchaseManager().logPurchaseResult(new BillingCallback.PurchaseResult(buildBillingPayload(billingToken, aPurchase.getOriginalJson())));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(10);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebugDev("GooglePurchaseActivity", "onActivityResult: " + resultCode);
        // The helper gets the first look at every activity result; super runs only when the helper
        // returns false.
        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        processType = getIntent().getIntExtra(EXTRA_PROCESS, -1);
        switch (processType) {
            case 0:
                break;
            case 1:
                productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
                final String orderId = getIntent().getStringExtra(EXTRA_PAYLOAD);
                final String channelId = getIntent().getStringExtra(EXTRA_CHANNEL);
                // All three extras are required for a purchase; any missing one stops onCreate
                // before the helper is built.
                if (productId == null || orderId == null || channelId == null) {
                    notifyError(2);
                    return;
                }
                try {
                    payloadJson = StoreBillingBase.buildOrderJson(orderId, channelId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyError(3);
                    return;
                }
                break;
            case 2:
                receipt = getIntent().getParcelableExtra(EXTRA_CONSUMABLE);
                // A null or empty receipt is rejected, so the consume branch always has order ids
                // to match against.
                if (receipt == null || receipt.isEmpty()) {
                    notifyError(2);
                    return;
                }
                break;
            default:
                Logger.logError("GooglePurchaseActivity", "onCreate: invalid call activity");
                finish();
                break;
        }

        String base64EncodedPublicKey = getString(R.string.google_license_key);
        // Without the license key string the helper is never created.
        if (TextUtils.isEmpty(base64EncodedPublicKey)) {
            notifyError(5);
            return;
        }
        try {
            billingHelper = new BillingHelper(getApplication(), base64EncodedPublicKey);
            if (!Constants.isReleaseMode()) {
                billingHelper.enableDebugLogging(true);
            }
            billingHelper.startSetup(setupListener);
        } catch (Exception e) {
            e.printStackTrace();
            // A construction or setup exception is turned into a failed IabResult fed to the same
            // listener, so it ends in reportError like any other setup failure.
            setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early returns in onCreate that leave the helper unset.
        if (billingHelper != null) billingHelper.dispose();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs; the fields keep the values read from the intent in onCreate.
        super.onNewIntent(intent);
        Logger.logDebugDev("GooglePurchaseActivity", "onNewIntent: ");
    }
}
