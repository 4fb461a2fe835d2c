/*
 * Plain stand-in for Play Billing 1.x (a billing service that Maven Central does not serve),
 * keeping the library's names and shapes.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
