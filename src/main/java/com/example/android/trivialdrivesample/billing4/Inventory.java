package com.example.android.trivialdrivesample.billing4;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Inventory is the primary interface to interrogate the list of purchased items that billing knows about.
 * Inventory stores purchases and SKU details. It is returned by onQueryInventoryFinished(). */
public class Inventory {
    /**
     * Both maps are keyed by SKU. Adding a second entry for the same SKU replaces the first.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Package-private, so only this package creates inventories.
     */
    Inventory() { }
    /** Returns the SKU details for the given SKU. */
    public SkuDetails getSkuDetails(String sku) {
        // Null when the SKU has no details.
        return mSkuMap.get(sku);
    }
    /** Returns the Purchase for a sku, or null if there is none. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
    /** We have a valid Purchase for a sku.
    * @see #getPurchase(String)*/
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
    /** We have the SKU details for the given SKU. */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }
    /** Erase the purchase information for a locally consumed sku. */
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku))
            mPurchaseMap.remove(sku);
    }
    /** Returns a list of the SKUs of all owned purchases.*/
    List<String> getAllOwnedSkus() {
        // A copy, so changing the list does not change the inventory.
        return new ArrayList<>(mPurchaseMap.keySet());
    }
    /** Returns the first SKU inside a Purchase, or an empty string if it has none. */
    public static String getFirstSku(Purchase p) {
        List<String> list = p.getSkus();
        // A purchase with several SKUs is found only under its first SKU.
        if (!list.isEmpty())
            return list.iterator().next();
        return "";
    }
    /** Returns a list of all purchased items. */
    List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
    void addPurchase(Purchase p) {
        String sku = getFirstSku(p);
        // Purchases without any SKU are dropped, so they never show up in lookups.
        if (!sku.equals(""))
            mPurchaseMap.put(sku, p);
    }
}
