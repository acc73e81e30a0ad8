/*
 * Parses a purchase's JSON once, in the constructor, into fields read through plain getters. The
 * original text is kept as is for getOriginalJson and toString.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app purchase, as the billing service describes it in JSON.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String sku;
    String orderId;
    String token;

    /**
     * Throws JSONException when the text is not a JSON object. A missing orderId or purchaseToken
     * stays null.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        // optString with no fallback gives "" rather than null when productId is missing, unlike
        // the two fields below.
        sku = o.optString("productId");
        orderId = o.optString("orderId", null);
        token = o.optString("purchaseToken", null);
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "Purchase(type:" + itemType + "):" + originalJson; }
}
