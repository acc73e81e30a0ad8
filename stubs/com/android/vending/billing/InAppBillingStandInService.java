// Stand-in for Google Play's in-app billing service, the one bound with the action
// "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending": plain
// stand-in, not the real store. It answers unpaid: billing is supported, nothing is owned, and every
// buy ends as cancelled by the user (response 1) without a payment. Only a test's own call to
// addOwnedPurchase gives it an owned purchase; consuming removes it.
// Under Robolectric a test (or the example runner) makes it bindable with
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind intent, COMPONENT, getBinder()).
package com.android.vending.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppBillingStandInService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, InAppBillingStandInService.class.getName());

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases as {purchase JSON, signature, purchase token}. */
    private static final List<String[]> owned = new ArrayList<>();

    private static StandInBinder binder;

    public static synchronized IBinder getBinder() {
        if (binder == null) {
            binder = new StandInBinder();
        }
        return binder;
    }

    /**
     * Test hook: the service owns this purchase from now on. The JSON is handed back as it is, with
     * the signature given; its "purchaseToken" is what consumes it.
     */
    public static void addOwnedPurchase(String purchaseJson, String signature) {
        String token;
        try {
            token = new JSONObject(purchaseJson).optString("purchaseToken");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (owned) {
            owned.add(new String[]{purchaseJson, signature, token});
        }
    }

    public static void clearOwnedPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    private static final class StandInBinder extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // No purchase screen and no payment: the buyer backs out.
            Bundle bundle = new Bundle();
            // Always response 1 with no BUY_INTENT entry, whereas Google Play answers 0 with a
            // BUY_INTENT pending intent that opens its purchase screen.
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                // The type and continuation token are ignored, so every owned purchase comes back
                // in one page whatever type is asked, and no INAPP_PURCHASE_ITEM_LIST is added as
                // Google Play adds it.
                for (String[] purchase : owned) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next()[2].equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
