/*
 * Plain stand-in for Play Billing 1.x (a billing service that Maven Central does not serve),
 * keeping the library's names and shapes. Built from the store's JSON, as the library's is.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }
}
