// Stand-in for the Play Billing library's Purchase (not served here). The stand-in client never
// makes one; a test may, from the purchase JSON and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String _originalJson;
    private final String _signature;
    private final JSONObject _json;

    public Purchase(String originalJson, String signature) throws JSONException {
        _originalJson = originalJson;
        _signature = signature;
        _json = new JSONObject(originalJson);
    }

    /** 0 (unspecified) when the JSON gives no state. */
    public int getPurchaseState() {
        // Gives the JSON value as it stands; the library maps it onto its own PurchaseState
        // constants.
        return _json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return _json.optString("purchaseToken");
    }

    /** Empty when the JSON names no product. */
    public List<String> getSkus() {
        List<String> skus = new ArrayList<String>();
        // Only productId is read, not the productIds array that the library also accepts.
        String sku = _json.optString("productId");
        if (!sku.isEmpty()) {
            skus.add(sku);
        }
        return skus;
    }

    public String getSignature() {
        return _signature;
    }

    public String getOriginalJson() {
        return _originalJson;
    }
}
