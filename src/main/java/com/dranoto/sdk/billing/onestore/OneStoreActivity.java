/*
 * Runs one billing operation per launch (query, purchase or consume) as a short-lived activity,
 * with the path chosen by the process extra that one of the three intent factories sets. onCreate
 * checks the extras and the key resource, then hands a chain of listeners to purchaseClient. The
 * connection listener's b() starts the billing-supported step, whose onSuccess either queries
 * purchases or, for a purchase, fetches product details, registers the order with the server and
 * launches the flow. Most paths end by passing a result to the shared purchase manager and calling
 * finish, or by calling notifyError with a numeric code. The listeners share state through the
 * activity fields, which are filled before the callbacks that read them run.
 */
package com.dranoto.sdk.billing.onestore;

import a.a.b.a.e_2;
import a.a.b.a.f;
import a.a.b.a.g;
import a.a.b.a.h;
import a.a.b.a.i;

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
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class OneStoreActivity extends StoreBillingBase {
    private static final String TAG = "OneStoreActivity";
    /**
     * Extra keys written by the intent factories below and read back in onCreate; the process
     * extra alone picks the path.
     */
    private static final String EXTRA_PROCESS = "extra_process";
    private static final String EXTRA_PRODUCT_ID = "extra_product_id";
    private static final String EXTRA_PAYLOAD = "extra_payload";
    private static final String EXTRA_CHANNEL = "extra_channel";
    private static final String EXTRA_CONSUMABLE = "extra_consumable";

    /**
     * Market string sent with the query receipt payload and with the server billing request.
     */
    private static final String MARKET = "onestore";
    /**
     * These values must match the switches in onCreate, reportError and billingSupportedListener. Any other
     * value, including the -1 default when the extra is absent, makes onCreate finish without
     * reporting anything.
     */
    private static final int PROCESS_QUERY = 0;
    private static final int PROCESS_PURCHASE = 1;
    private static final int PROCESS_CONSUME = 2;

    /**
     * Set once in onCreate. The same listeners serve the query and consume paths, so they read
     * this field to decide which result to produce.
     */
    private int process;

    /**
     * Set only on the consume path; it supplies the order ids that purchases are matched against.
     */
    private ConsumableReceipt consumable;

    /**
     * Created in onCreate only after the extras and the key pass their checks; it stays null on
     * every early exit, which onDestroy relies on.
     */
    private h purchaseClient;

    private OneStorePurchaseManager purchaseManager;

    /**
     * Read from the extras on the purchase path and sent as the only entry of the product-details
     * request.
     */
    private String productId;
    /**
     * Filled from the server reply and read later by the purchase listener's success callback.
     */
    private String billingToken;

    /**
     * Built once in onCreate from payload and channel, then reused for the server request and, as
     * a string, for the purchase flow call.
     */
    private JSONObject orderJson;

    /**
     * The receipt travels as a Parcelable extra and is read back with getParcelableExtra in
     * onCreate.
     */
    static Intent createConsumeIntent(Activity activity, ConsumableReceipt consumable) {
        return ActivityIntents.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_CONSUME)
                .putExtra(EXTRA_CONSUMABLE, consumable);
    }

    /**
     * The second string is stored as EXTRA_PAYLOAD and read back as the order payload in onCreate.
     * It is not the billing token that the server assigns later.
     */
    static Intent createPurchaseIntent(Activity activity, String productId, String payload, String channel) {
        return ActivityIntents.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_CHANNEL, channel);
    }

    /**
     * Carries only the process extra, because the query path needs no other input.
     */
    static Intent createQueryIntent(Activity activity) {
        return ActivityIntents.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_QUERY);
    }

    /**
     * Returning true without calling super consumes every touch, so nothing in the window reacts
     * to the user.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Caches the shared instance on first use. The cast requires PurchaseManager.getInstance() to
     * be this package's subclass; any other type throws ClassCastException.
     */
    private OneStorePurchaseManager getPurchaseManager() {
        if (this.purchaseManager == null) {
            this.purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
        }
        return this.purchaseManager;
    }

    /**
     * Shared by the query and consume paths. The success callback branches on process to either
     * report the receipt list or select the purchases to consume.
     */
    private void queryPurchases() {
        h.o queryPurchasesListener = new h.o() {
            @Override
            public void a(List<i> purchases, String nextPage) {
                if (OneStoreActivity.this.process == PROCESS_QUERY) {
                    Logger.logDebugDev(TAG, "queryPurchasesAsync onSuccess, " + purchases.toString());

                    Logger.logDebug(TAG, "queryPurchasesAsync onSuccess");

                    String result = null;

                    // With no purchases, result stays null, so the query still reports a result
                    // with a null payload and finishes.
                    if (purchases.size() > 0) {
                        JSONArray jArray = new JSONArray();

                        try {
                            // Each c() string must parse as a JSON object. A parse failure, or any
                            // exception from buildReceiptPayload, reports 20 and returns before
                            // the finish() below.
                            for (i purchase : purchases) {
                                jArray.put(new JSONObject(purchase.c()));
                            }

                            result = buildReceiptPayload(MARKET, jArray, getSdkState().getSessionToken());

                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyError(20);
                            return;
                        }

                        Logger.logDebug(TAG, "onQueryInventoryFinished");
                    }

                    BillingCallback.QueryResult qr = new BillingCallback.QueryResult(result);
                    getPurchaseManager().logQueryResult(qr);

                    finish();
                } else {
                    // keep only the purchases that belong to the receipt being consumed
                    List<i> matchingPurchases = new ArrayList<>();
                    for (i purchase : purchases) {
                        // A purchase with a null a() is skipped. Otherwise a() must equal,
                        // ignoring case, the order id the receipt returns for that purchase's b();
                        // for example "ABC" matches "abc".
                        if (purchase.a() != null && purchase.a().equalsIgnoreCase(consumable.getOrderId(purchase.b()))) {
                            matchingPurchases.add(purchase);
                        }
                    }

                    // With no match nothing is consumed and 12 is reported.
                    if (matchingPurchases.size() == 0) {
                        notifyError(12);
                    } else {
                        consumePurchases(matchingPurchases);
                    }
                }
            }

            // The error object's b() is passed as the code and its d() as the message, the same
            // way in every listener here.
            @Override
            public void a(f error) {
                Logger.logError(TAG, "queryPurchasesAsync onError, " + error.toString());
                reportError(error.b(), error.d());
            }

            // The no-argument callbacks map the same way in every listener except the connection
            // listener: a() to update-required, b() to 510 and c() to 500.
            @Override
            public void a() {
                Logger.logError(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                finishWithUpdateRequired();
            }

            @Override
            public void b() {
                Logger.logError(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                finishWithSecurityError();
            }

            @Override
            public void c() {
                Logger.logError(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                finishWithServiceError();
            }
        };

        purchaseClient.a(5, e_2.IN_APP.b(), queryPurchasesListener);
    }

    /**
     * Issues one call per purchase, all sharing one listener, and reports once every call has
     * answered. total is at least 1, because the only caller passes a non-empty list.
     */
    private void consumePurchases(final List<i> purchases) {
        final int total = purchases.size();

        h.i consumeListener =
                new h.i() {
                    // The counters live in the shared listener, so each reply adds exactly one to
                    // the sum that checkDone tests, whether it is the success callback or one of
                    // the four failure callbacks.
                    int success = 0;
                    int fail = 0;

                    @Override
                    public void a(i purchase) {
                        success++;

                        checkDone();
                    }

                    @Override
                    public void a(f error) {
                        fail++;

                        checkDone();
                    }

                    @Override
                    public void a() {
                        fail++;

                        checkDone();
                    }

                    @Override
                    public void b() {
                        fail++;

                        checkDone();
                    }

                    @Override
                    public void c() {
                        fail++;

                        checkDone();
                    }

                    // reports the result once every purchase has been answered
                    private void checkDone() {
                        // Example: with three purchases, two succeeding and one failing, the third
                        // reply makes 2 + 1 == 3 and ConsumeResult(2) is reported. Only the
                        // success count is passed on.
                        if (success + fail == total) {
                            BillingCallback.ConsumeResult consumeResult = new BillingCallback.ConsumeResult(success);
                            getPurchaseManager().onConsumeResult(consumeResult);

                            finish();
                        }
                    }
                };

        for (i purchase : purchases) {
            purchaseClient.a(5, purchase, consumeListener);
        }
    }

    private void finishWithServiceError() {
        notifyError(500);
    }

    private void finishWithSecurityError() {
        notifyError(510);
    }

    /**
     * The connection listener's a() also uses this helper, so every update-required path reaches
     * the static h.a call before 520 is reported.
     */
    private void finishWithUpdateRequired() {
        h.a(OneStoreActivity.this);
        notifyError(520);
    }

    /**
     * Only request code 1001, the same value passed in the purchase flow call, is handled here.
     * Other codes neither report nor finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfoDev(TAG, "onActivityResult resultCode " + resultCode);

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // A true return leaves the activity open, so the purchase listener's callbacks
                // decide the result. A false return or a non-OK result finishes here without this
                // method sending any result.
                if (purchaseClient.a(data)) {
                    return;
                }

                Logger.logError(TAG, "onActivityResult handlePurchaseData false ");
            } else {
                Logger.logError(TAG, "onActivityResult user canceled");
            }

            finish();
        }
    }

    /**
     * Routes the error to the result type of the current process, then always finishes. An unknown
     * process only finishes, though onCreate has already left before any listener exists for such
     * a value.
     */
    @Override
    protected void reportError(int errorCode, String errorMessage) {
        switch (process) {
            case PROCESS_QUERY:
                BillingCallback.QueryResult qr = new BillingCallback.QueryResult(errorCode, errorMessage);
                getPurchaseManager().logQueryResult(qr);
                break;
            case PROCESS_PURCHASE:
                BillingCallback.PurchaseResult pr = new BillingCallback.PurchaseResult(errorCode, errorMessage);
                getPurchaseManager().logPurchaseResult(pr);
                break;
            case PROCESS_CONSUME:
                BillingCallback.ConsumeResult cr = new BillingCallback.ConsumeResult(errorCode, errorMessage);
                getPurchaseManager().onConsumeResult(cr);
                break;
            default:
                break;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value is -1 when the extra is missing, which falls to the default branch.
        process = getIntent().getIntExtra(EXTRA_PROCESS, -1);

        switch (process) {
            case PROCESS_QUERY:
                break;
            case PROCESS_PURCHASE:
                productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
                String payload = getIntent().getStringExtra(EXTRA_PAYLOAD);
                String channel = getIntent().getStringExtra(EXTRA_CHANNEL);

                // All three purchase extras are required. A null reports 2 before any client is
                // created.
                if (productId == null || payload == null || channel == null) {
                    notifyError(2);
                    return;
                }

                try {
                    orderJson = buildOrderJson(payload, channel);

                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyError(3);
                    return;
                }

                break;
            case PROCESS_CONSUME:
                consumable = getIntent().getParcelableExtra(EXTRA_CONSUMABLE);

                // A null or empty receipt reports 2, the same code as missing purchase extras.
                if (consumable == null || consumable.isEmpty()) {
                    notifyError(2);
                    return;
                }

                break;
            default:
                Logger.logError(TAG, "onCreate: invalid call activity");
                finish();
                return;
        }

        // An empty key resource stops every path with 5 before the client exists, so onDestroy
        // later finds purchaseClient null.
        String onestorePublicKey = getString(R.string.onestore_public_key);
        if (TextUtils.isEmpty(onestorePublicKey)) {
            notifyError(5);
            return;
        }

        purchaseClient = new h(this, onestorePublicKey);

        // The listeners are declared innermost first because an anonymous class can capture only
        // locals already declared: productDetailsListener uses this one, billingSupportedListener
        // uses that one, and connectionListener uses billingSupportedListener.
        h.m purchaseFlowListener = new h.m() {
            @Override
            public void a(i purchase) {
                Logger.logDebug(TAG, "launchPurchaseFlowAsync onSuccess");
                Logger.logDebugDev(TAG, "launchPurchaseFlowAsync onSuccess, " + purchase.toString());

                // Combines the server billingToken with the purchase's c() string. Any exception
                // reports 10 instead of a result.
                try {
                    BillingCallback.PurchaseResult pr = new BillingCallback.PurchaseResult(
                            buildBillingPayload(billingToken, purchase.c()));
                    getPurchaseManager().logPurchaseResult(pr);

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(10);
                }
            }

            @Override
            public void a(f error) {
                Logger.logErrorDev(TAG, "launchPurchaseFlowAsync onError, " + error.toString());
                reportError(error.b(), error.d());
            }

            @Override
            public void a() {
                Logger.logError(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                finishWithUpdateRequired();
            }

            @Override
            public void b() {
                Logger.logError(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                finishWithSecurityError();
            }

            @Override
            public void c() {
                Logger.logError(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                finishWithServiceError();
            }
        };

        // Only the first entry is read, matching the single product id that was requested.
        h.n productDetailsListener = new h.n() {
            @Override
            public void a(List<g> productDetails) {
                Logger.logDebugDev(TAG, "onSuccess: " + productDetails.get(0));

                final g productDetail = productDetails.get(0);

                if (process == PROCESS_PURCHASE) {

                    // The order must be registered with the server before the flow starts. A
                    // failed request reports 1002, and a non-success reply reports 1001; each
                    // joins result and message with a colon.
                    new BillingPayload(MARKET, productId, orderJson)
                            .send(new Request.OnRequestListener<BillingPayload>() {
                                @Override
                                public void onFailure(BillingPayload response) {
                                    reportError(1002, response.getResult() + ":" + response.getMessage());
                                }

                                @Override
                                public void onSuccess(BillingPayload response) {
                                    if (response.isSuccess()) {
                                        // The server's billing token must be stored before the flow
                                        // starts, because the purchase listener reads it.
                                        billingToken = response.getData().getBillingToken();

                                        // The 1001 passed here is the request code that
                                        // onActivityResult checks, and orderJson goes in its
                                        // string form.
                                        purchaseClient.a(5, OneStoreActivity.this, 1001,
                                                productDetail.a(),
                                                productDetail.b(),
                                                productDetail.c(),
                                                orderJson.toString(),
                                                "",
                                                false,
                                                purchaseFlowListener);
                                    } else {
                                        reportError(1001, response.getResult() + ":" + response.getMessage());
                                    }
                                }
                            });
                }
            }

            @Override
            public void a(f error) {
                Logger.logDebugDev(TAG, "onError: " + error.b() + " / " + error.d());

                reportError(error.b(), error.d());
            }

            @Override
            public void a() {
                Logger.logDebug(TAG, "onErrorNeedUpdateException: ");

                finishWithUpdateRequired();
            }

            @Override
            public void b() {
                Logger.logDebug(TAG, "onErrorSecurityException: ");

                finishWithSecurityError();
            }

            @Override
            public void c() {
                Logger.logDebug(TAG, "onErrorRemoteException: ");

                finishWithServiceError();
            }
        };

        // onSuccess has no default branch because onCreate has already returned for any process
        // other than the three constants.
        h.h_2 billingSupportedListener = new h.h_2() {
            @Override
            public void onSuccess() {
                Logger.logDebug(TAG, "isBillingSupportedAsync onSuccess");

                switch (process) {
                    case PROCESS_QUERY:
                    case PROCESS_CONSUME:
                        queryPurchases();

                        break;
                    case PROCESS_PURCHASE:
                        ArrayList<String> skus = new ArrayList<>();
                        skus.add(productId);
                        // Requests details for a one-element list holding productId; the results
                        // arrive on productDetailsListener.
                        purchaseClient.a(5, skus, e_2.IN_APP.b(), productDetailsListener);

                        break;
                }
            }

            @Override
            public void a(f error) {
                Logger.logError(TAG, "isBillingSupportedAsync onError, " + error.toString());
                reportError(error.b(), error.d());
            }

            @Override
            public void a() {
                Logger.logError(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                finishWithUpdateRequired();
            }

            @Override
            public void b() {
                Logger.logError(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                finishWithSecurityError();
            }

            @Override
            public void c() {
                Logger.logError(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                finishWithServiceError();
            }
        };

        // Unlike the other listeners, b() here is the success path that moves on to the
        // billing-supported step, and c() reports 1 rather than the service error.
        h.q connectionListener =
                new h.q() {
                    @Override
                    public void b() {
                        Logger.logDebug(TAG, "Service connected");

                        purchaseClient.a(5, billingSupportedListener);
                    }

                    @Override
                    public void a() {
                        Logger.logError(TAG, "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        finishWithUpdateRequired();
                    }

                    @Override
                    public void c() {
                        Logger.logDebug(TAG, "Service disconnected");
                        notifyError(1);
                    }
                };
        // Nothing runs past setup until this call; every later step starts from
        // connectionListener's callbacks.
        purchaseClient.a(connectionListener);
    }

    /**
     * purchaseClient is null whenever onCreate returned before creating it, and the b() call is
     * then skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (purchaseClient == null) {
            Logger.logDebug(TAG, "PurchaseClient is not initialized");
            return;
        }

        purchaseClient.b();
    }
}
