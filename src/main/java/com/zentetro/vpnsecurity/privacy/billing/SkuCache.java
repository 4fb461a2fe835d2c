package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Keeps the store's details of each sku, under its id, in a prefs file of its own (the keys of
 * billing.prefs belong to the purchase pages).
 */
public class SkuCache {
    private static final String PREFS = "sku_details.prefs";

    public static void saveSkuDetails(Context context, List<SkuDetails> skuDetailsList) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (SkuDetails skuDetails : skuDetailsList) {
            editor.putString(skuDetails.getSku(), skuDetails.getOriginalJson());
        }
        editor.apply();
    }
}
