/*
 * Wraps one billing client for the whole app to run in-app purchases and sku detail queries.
 * getInstance must come before launchBillingFlow, because it records the activity that the dialog
 * and the store flow attach to. A launch shows a non-cancelable progress dialog, connects on
 * demand through connect, and then starts the store flow. The store's answer, or any failure code
 * along the way, ends up in onPurchasesUpdated, which closes the dialog, logs a vip_buy_result
 * event and tells the listeners; launch and result share entrance, purchasingSku and
 * processDialog.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one agent over the billing client. It connects when a request needs it, shows the
 * billing process dialog while the store's purchase flow runs and hands the store's answer to
 * every purchase listener.
 */
public class BillingAgent implements PurchasesUpdatedListener {
    /**
     * Shared across callers; replaced with a fresh agent and client when the application context
     * differs.
     */
    private static BillingAgent instance;

    private final Context appContext;
    private final BillingClient client;
    private final List<PurchaseListener> purchaseListeners = new ArrayList<>();
    /**
     * Held weakly so a closed activity isn't kept alive; launchBillingFlow and its connect
     * callback both re-read it.
     */
    private WeakReference<AppCompatActivity> activityRef;
    private BillingStateListener billingStateListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private String entrance;
    /**
     * Set on each launch and kept afterwards, so a later result logs the last sku that was
     * launched.
     */
    private String purchasingSku;
    /**
     * Null whenever no purchase flow is showing its dialog.
     */
    private AlertDialog processDialog;

    /** The agent, now showing its dialogs and flows over activity. */
    public static BillingAgent getInstance(AppCompatActivity activity) {
        Context appContext = activity.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new BillingAgent(appContext);
        }
        // Each call repoints the agent to the newest activity, so dialogs open over the latest
        // caller.
        instance.activityRef = new WeakReference<>(activity);
        return instance;
    }

    private BillingAgent(Context appContext) {
        this.appContext = appContext;
        client = BillingClient.newBuilder(appContext).setListener(this).build();
    }

    public void addPurchaseListener(PurchaseListener listener) {
        // A listener added twice is still told only once per result.
        if (!purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener);
        }
    }

    public void removePurchaseListener(PurchaseListener listener) {
        purchaseListeners.remove(listener);
    }

    public void setBillingStateListener(BillingStateListener listener) {
        billingStateListener = listener;
    }

    /** Told when the billing process dialog goes. */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /** Where the purchase was started from; logged with its result. */
    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    /** Shows the billing process dialog and launches the store's purchase flow for sku. */
    public void launchBillingFlow(final String sku, final String skuType) {
        AppCompatActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        purchasingSku = sku;
        processDialog = new AlertDialog.Builder(activity)
                .setView(R.layout.layout_billing_process)
                .setCancelable(false)
                .create();
        // Reads the field at dismiss time, so a listener set after launch still hears the dismiss.
        processDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
        processDialog.show();
        connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Read again because the connection may finish later, after the activity has gone.
                AppCompatActivity current = activityRef.get();
                if (responseCode == BillingClient.BillingResponse.OK && current != null) {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
                    responseCode = client.launchBillingFlow(current, params);
                }
                // A failed setup or launch is reported as a result with null purchases, so the
                // dialog closes and a code such as 3 is logged as result "3".
                if (responseCode != BillingClient.BillingResponse.OK) {
                    onPurchasesUpdated(responseCode, null);
                }
            }
        });
    }

    /** Passes the store's details of skus on to listener, or an error code when billing can't connect. */
    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener listener) {
        connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The listener gets the setup code and null details instead of a query.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    listener.onSkuDetailsResponse(responseCode, null);
                    return;
                }
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build(), listener);
            }
        });
    }

    /** The store's answer to a purchase flow. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        Map<String, String> values = new HashMap<>();
        // entrance and sku go into the event as null if they were never set before the result.
        values.put("source", entrance);
        values.put("sku", purchasingSku);
        values.put("result", String.valueOf(responseCode));
        EventTracker.logEvent(appContext, "vip_buy_result", values);
        // Iterates a copy so a listener may remove itself, or others, during its callback.
        for (PurchaseListener listener : new ArrayList<>(purchaseListeners)) {
            listener.onPurchasesUpdated(purchases);
        }
    }

    /** Runs callback once billing is connected, telling the state listener first. */
    private void connect(final BillingClientStateListener callback) {
        // A client that is already ready skips the connection, and callback runs at once on the
        // caller's thread.
        if (client.isReady()) {
            notifyConnected();
            callback.onBillingSetupFinished(BillingClient.BillingResponse.OK);
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The state listener hears only about a good connection; callback gets every code.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    notifyConnected();
                }
                callback.onBillingSetupFinished(responseCode);
            }
        });
    }

    private void notifyConnected() {
        if (billingStateListener != null) {
            billingStateListener.onBillingConnected();
        }
    }
}
