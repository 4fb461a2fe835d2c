/*
 * Plain stand-in for Play Billing 1.x (a billing service that Maven Central does not serve),
 * keeping the library's names and shapes. It asks the stand-in Store, which answers unpaid: a
 * purchase ends cancelled and a details query answers an error unless a test has set the store's
 * products or purchase. Answers come on the main thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fake billing client: connecting always succeeds, and purchases and product details come from
 * Store's fields, each answer posted to the main thread.
 */
public class BillingClient {
    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ERROR = 6;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored here, while the library uses it to reach the store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Shows no purchase screen and ignores activity; the answer comes only from Store.purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_UNAVAILABLE;
        }
        final Purchase purchase = Store.purchase;
        final boolean bought = purchase != null && purchase.getSku().equals(params.getSku());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bought) {
                    purchasesListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                } else {
                    purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> products = Store.products;
        final boolean answered = ready && products != null;
        final List<SkuDetails> found = new ArrayList<>();
        if (answered) {
            for (SkuDetails details : products) {
                if (params.getSkusList().contains(details.getSku()) && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (answered) {
                    listener.onSkuDetailsResponse(BillingResponse.OK, found);
                } else {
                    listener.onSkuDetailsResponse(BillingResponse.ERROR, null);
                }
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
