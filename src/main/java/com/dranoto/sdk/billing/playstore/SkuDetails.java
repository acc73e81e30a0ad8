/*
 * Holds one product listing parsed from a JSON string, keeping the raw text for toString and the
 * productId that Inventory uses as its map key; malformed JSON makes the constructor throw
 * JSONException.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String productId;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId =  o.optString("productId");
        o.optString("type");
        o.optString("price");
        o.optString("title");
        o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
