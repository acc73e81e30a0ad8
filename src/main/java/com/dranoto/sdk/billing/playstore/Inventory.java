package com.dranoto.sdk.billing.playstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Both maps are keyed by product ID, so adding a second entry with the same ID replaces the
     * first.
     */
    Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns a list of all owned product IDs. */
    List<String> getPurchaseKeys() {
        // Returns a new list, so callers may change it without touching the inventory.
        return new ArrayList<>(purchases.keySet());
    }

    /** Returns a list of all owned product IDs of a given type */
    List<String> getPurchaseKeysOfType(String itemType) {
        // The argument is compared with each purchase's item type, not its SKU. The list is empty
        // when nothing matches.
        List<String> list = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) list.add(p.getSku());
        }
        return list;
    }

    /** Adds a new item to the list of purchases. */
    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    /** Adds a new item to the dictionary of SkuDetails. */
    void addSkuDetails(SkuDetails d) {
        skus.put(d.getProductId(), d);
    }

    /** Returns the purchase for the given product ID. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

}
