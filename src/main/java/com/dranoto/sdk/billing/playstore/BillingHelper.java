/*
 * startSetup binds the billing service and sets the service field, which every other call uses, so
 * they are meant to run after setup reports 0. queryInventoryAsync and consumeAsync make their
 * binder calls on AsyncTask's shared pool and return through postToMain. launchPurchaseFlow calls
 * the service on the caller's thread and hands its outcome to handleActivityResult, which the host
 * activity feeds from onActivityResult. Every purchase passes verifyPurchase before a Purchase is
 * built. dispose sets the disposed flag, which both the connection callback and postToMain check,
 * so queued or late results reach no listener.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dranoto.sdk.util.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service (version 3). It binds the service, asks whether
 * in-app items are supported, reads the owned purchases, runs the buy flow and consumes
 * purchases. Every purchase the service hands over must carry a signature made with the key given
 * to the constructor, or it is refused. Query and consume run on a background thread; every
 * listener is called on the main thread.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    /**
     * Every call asks for API version 3 and the "inapp" type only, so subscriptions are never read
     * or bought here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Keys of the Bundles the service answers with and of the buy result's extras.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present when owned items come in more than one page; queryPurchases sends it back to get the
     * next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The service's own codes are 0 to 8; these negative ones are the helper's.
     */
    static final int ERROR_REMOTE = -1001;
    /**
     * Also returned by getResponseCode when RESPONSE_CODE is present but not a number.
     */
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_SEND_INTENT_FAILED = -1004;

    private final Context context;
    private final String base64PublicKey;
    /**
     * Carries results from background tasks to listeners on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging;
    /**
     * Set by dispose and never cleared, so a disposed helper cannot be set up again: a later
     * connection returns early in onServiceConnected.
     */
    private volatile boolean disposed;

    /**
     * volatile because pool threads read it while main-thread callbacks set and clear it. It is
     * null before the service connects, and again after a disconnect or dispose.
     */
    private volatile IInAppBillingService service;
    /**
     * Kept so dispose can unbind the same connection that was bound.
     */
    private ServiceConnection serviceConnection;

    /**
     * The buy flow waiting for its activity result. Only one runs at a time.
     */
    private int purchaseRequestCode;
    /**
     * Non-null only from a started buy intent until its result. A second launch before that result
     * replaces it, and the first listener never hears back.
     */
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * purchases and results are parallel: results.get(i) belongs to purchases.get(i).
     */
    public interface ConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * base64PublicKey is the app's licence key (X.509, Base64). An empty key verifies no purchase.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no Activity, and bind and
        // unbind use the same context.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Logger.logDebug(TAG, message);
        }
    }

    /**
     * Binds the billing service and reports once it answers whether in-app items are supported.
     * A device without the service fails with response 3.
     */
    public void startSetup(final SetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (disposed) return;
                // A null from asInterface is reported as response 3, the same as a device without
                // the service.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Whatever code comes back goes to the listener unchanged: 0 means in-app
                    // items work, and any other value means the caller should not go on.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    logDebug("isBillingSupported: " + response);
                    listener.onSetupFinished(new IabResult(response, null));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(ERROR_REMOTE, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the field is cleared. No listener is told, and nothing rebinds here.
                service = null;
            }
        };

        // The explicit package means only the Play Store app can take this bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // false means nothing took the intent, so onServiceConnected will never run; the failure
        // is therefore reported here, on the caller's thread, before startSetup returns.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads every owned in-app purchase into an Inventory. One purchase whose signature does not
     * verify fails the whole query.
     */
    public void queryInventoryAsync(final InventoryFinishedListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Made before querying, so the listener gets it even on failure, holding the
                // purchases added before the error.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    queryPurchases(inventory);
                    result = new IabResult(0, "Inventory refresh successful.");
                } catch (BillingResultException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        });
    }

    /**
     * Asks for pages until the continuation token is empty; the first call passes null to start at
     * the first page. Example: a page of 2 items with a token, then a page of 1 with none, adds 3
     * purchases in two calls.
     */
    private void queryPurchases(Inventory inventory) throws BillingResultException {
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            } catch (RemoteException e) {
                throw new BillingResultException(ERROR_REMOTE, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCode(owned);
            // Any non-zero code ends the whole query, with purchases from earlier pages left in
            // the inventory.
            if (response != 0) {
                throw new BillingResultException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so both lists must be present and the same
            // length.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                throw new BillingResultException(ERROR_BAD_RESPONSE, "Owned items answer lacks its purchase data or signatures.");
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                // Checked before parsing, so an unverified purchase never enters the inventory.
                if (!verifyPurchase(purchaseData, signatureList.get(i))) {
                    logDebug("Owned purchase with a bad signature: " + purchaseData);
                    throw new BillingResultException(ERROR_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
                }
                try {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData));
                } catch (JSONException e) {
                    throw new BillingResultException(ERROR_BAD_RESPONSE, "Owned purchase data is not JSON.", e);
                }
            }
            // getString gives null when the key is absent, and TextUtils.isEmpty treats null and
            // "" alike, which ends the loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    /**
     * Asks the service for the buy screen of sku and starts it for requestCode. The outcome reaches
     * listener through handleActivityResult, or at once when the service refuses.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
        logDebug("Launching buy flow for " + sku);
        try {
            // developerPayload is passed to the service unchanged.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            // A refusal is reported at once, and no activity result is awaited.
            if (response != 0) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts, so the result, which can only come later, finds
            // them.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty Intent is the fill-in, with flag mask and values 0, so the PendingIntent
            // runs as the service made it; the answer comes to the activity's onActivityResult
            // under requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The flow never started, so the stored listener is dropped and told directly.
            purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send the buy intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(ERROR_REMOTE, "Remote exception while starting the buy flow."), null);
        }
    }

    /**
     * Takes the result of the running buy flow; any other request code returns false. A purchase
     * is handed over only when its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // false lets the host handle its own request codes. A result that comes after dispose, or
        // a second time, is also refused.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener may start a new buy flow from its own
        // callback.
        purchaseListener = null;

        // A missing data Intent or a missing code counts as 0. RESULT_OK with no extras therefore
        // reaches the purchase data check and fails there with ERROR_BAD_RESPONSE.
        int response = getResponseCode(data == null ? null : data.getExtras());
        logDebug("Buy result: " + resultCode + " / " + getResponseDescription(response));

        if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Buy result lacks its purchase data or signature."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Purchase data is not JSON."), null);
                return true;
            }
            listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(1, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Unknown buy result code " + resultCode), null);
        }
        return true;
    }

    /**
     * Consumes each purchase in turn; results come in the same order as the purchases.
     */
    public void consumeAsync(List<Purchase> purchases, final ConsumeMultiFinishedListener listener) {
        // Copied so that later changes to the caller's list do not change what is consumed or the
        // list handed back.
        final List<Purchase> toConsume = new ArrayList<>(purchases);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // One failure does not stop the rest; each purchase gets its own result at the
                // same position.
                for (Purchase purchase : toConsume) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
                    } catch (BillingResultException e) {
                        results.add(e.getResult());
                    }
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(toConsume, results);
                    }
                });
            }
        });
    }

    private void consume(Purchase purchase) throws BillingResultException {
        String token = purchase.getToken();
        // Purchase leaves the token null when the JSON has no purchaseToken, and such a purchase
        // fails without calling the service.
        if (TextUtils.isEmpty(token)) {
            throw new BillingResultException(ERROR_BAD_RESPONSE, "Purchase of " + purchase.getSku() + " has no token.");
        }
        int response;
        try {
            response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
        } catch (RemoteException e) {
            throw new BillingResultException(ERROR_REMOTE, "Remote exception while consuming " + purchase.getSku(), e);
        }
        logDebug("consume " + purchase.getSku() + ": " + getResponseDescription(response));
        // Consuming an item not owned comes back as 8 and is reported with that code.
        if (response != 0) {
            throw new BillingResultException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    /**
     * Unbinds the service. Results still on their way are not delivered.
     */
    public void dispose() {
        // Set first, so results that background tasks have already posted find it when they reach
        // the main thread.
        disposed = true;
        // A buy screen still open will have its result refused by handleActivityResult.
        purchaseListener = null;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // was not bound
            }
        }
        serviceConnection = null;
        service = null;
    }

    private void postToMain(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the post is handled on the main thread, not when it is
                // queued, so dispose also stops results already in the queue.
                if (!disposed) runnable.run();
            }
        });
    }

    /**
     * SHA1withRSA over the purchase JSON, the signature in Base64, checked with the licence key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // An empty key, data or signature fails before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and built again for every check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked are exactly the text the service sent, so the purchase JSON must
            // reach here unchanged.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // An unreadable key or signature verifies nothing.
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The service leaves RESPONSE_CODE out when all went well, and may send it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        // bundle.get with no type lets both Integer and Long through the Number test below. A null
        // bundle, or one without the key, counts as success.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return 0;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return ERROR_BAD_RESPONSE;
    }

    /**
     * Turns any result code into text for logs and messages; an unknown code reads like
     * "42:Unknown".
     */
    public static String getResponseDescription(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Network connection is down";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Fatal error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case ERROR_REMOTE: return "Remote exception";
            case ERROR_BAD_RESPONSE: return "Bad response from the billing service";
            case ERROR_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case ERROR_SEND_INTENT_FAILED: return "Buy intent could not be sent";
            default: return code + ":Unknown";
        }
    }
}
