/*
 * Plain stand-in for Play Billing 1.x (a billing service that Maven Central does not serve),
 * keeping the library's names and shapes. This is the store app that the client asks: it holds
 * no products and no purchase until a test's own call sets them.
 */
package com.android.billingclient.api;

import java.util.List;

public class Store {
    static List<SkuDetails> products;
    static Purchase purchase;

    public static void setProducts(List<SkuDetails> products) {
        Store.products = products;
    }

    public static void setPurchase(Purchase purchase) {
        Store.purchase = purchase;
    }
}
