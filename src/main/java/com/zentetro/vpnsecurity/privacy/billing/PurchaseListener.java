package com.zentetro.vpnsecurity.privacy.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told by BillingAgent when the store answers a purchase; purchases is null when nothing was
 * bought.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(List<Purchase> purchases);
}
