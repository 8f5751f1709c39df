// Stand-in for the Play Billing library's SkuDetails (not served here). The stand-in client never
// makes one; a test may, from the product's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String _sku;

    public SkuDetails(String json) throws JSONException {
        _sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return _sku;
    }
}
