/*
 * Holds a map from product id (sku) to order id and can travel between Android components as a
 * Parcelable. The map is stored in a Bundle, which is what gets written to and read from the
 * Parcel. toJSONArray turns the map into the list of productId/orderId objects that billing
 * payloads use.
 */
package com.dranoto.sdk.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsumableReceipt implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, through the private Parcel
     * constructor.
     */
    public static final Creator<ConsumableReceipt> CREATOR = new Creator<ConsumableReceipt>() {
        public ConsumableReceipt createFromParcel(Parcel in) {
            return new ConsumableReceipt(in);
        }

        public ConsumableReceipt[] newArray(int size) {
            return new ConsumableReceipt[size];
        }
    };
    /**
     * The keys are skus and the values are order ids, so each sku maps to at most one order id.
     */
    private Bundle bundle;

    public ConsumableReceipt() {
        bundle = new Bundle();
    }

    private ConsumableReceipt(Parcel source) {
        // Passes this class's loader so the Bundle can be read back in the same form that
        // writeToParcel wrote it.
        bundle = source.readBundle(ConsumableReceipt.class.getClassLoader());
    }

    public ConsumableReceipt(String sku, String orderId) {
        // Delegates to the no-arg constructor first so the bundle exists before the entry is
        // stored.
        this();
        bundle.putString(sku, orderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrderId(String sku) {
        // Returns null when the sku is absent.
        return bundle.getString(sku);
    }

    public Set<String> getProductIdSet() {
        return bundle.keySet();
    }

    public boolean has(String sku) {
        return bundle.containsKey(sku);
    }

    public boolean isEmpty() {
        return bundle.isEmpty();
    }

    /**
     * A second put with the same sku replaces the earlier order id, and returning this lets calls
     * be chained.
     */
    public ConsumableReceipt put(String sku, String orderId) {
        this.bundle.putString(sku, orderId);
        return this;
    }

    public int size() {
        return bundle.size();
    }

    /**
     * Each entry becomes one object, for example put("a","o1") gives
     * [{"productId":"a","orderId":"o1"}], and an empty receipt gives an empty array.
     */
    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();

        for (String sku : getProductIdSet()) {
            // An entry whose object cannot be built is left out, and the loop carries on with the
            // remaining skus.
            try {
                array.put(new JSONObject().put("productId", sku).put("orderId", getOrderId(sku)));
            } catch (Exception e) {
                //empty
            }
        }

        return array;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the bundle, matching the single readBundle in the Parcel constructor.
        dest.writeBundle(this.bundle);
    }
}
