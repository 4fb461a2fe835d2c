/*
 * Shows a one-product promotional screen whose title, description, button labels, announcement and
 * product id all come from the launching intent, and closes at once if any of those six extras is
 * missing or empty. onCreate binds the extras before it obtains the billing agent, so goPremium
 * relies on both the stored product id and the billing instance. Tapping the action button logs a
 * click event and starts a subscription purchase. When the billing flow's dialog is dismissed, the
 * promotion is recorded as shown and the screen finishes.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.stat.StatAgent;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;
import com.zentetro.vpnsecurity.privacy.utils.PromoHelper;

import java.util.HashMap;
import java.util.Map;

public class FlashSalesActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    private BillingAgent billing;
    private String productId;
    private String entrance;

    /**
     * Must run after setContentView because it looks up views; finish() here only schedules
     * closing, so onCreate still goes on to fetch the billing agent.
     */
    private void bindIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        String productId = intent.getStringExtra("product_id");
        String action = intent.getStringExtra("action_text");
        String dismiss = intent.getStringExtra("dismiss_text");
        String announcement = intent.getStringExtra("announcement");
        // All six display extras are required, while the entrance extra is read only after this
        // check, so a missing entrance still shows the screen and logs the show event with a null
        // entrance.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(description) || TextUtils.isEmpty(productId) || TextUtils.isEmpty(action) || TextUtils.isEmpty(dismiss) || TextUtils.isEmpty(announcement)) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.flashSalesTitle)).setText(title);
        ((TextView) findViewById(R.id.flashSalesDescription)).setText(description);
        ((TextView) findViewById(R.id.goPremium)).setText(action);
        ((TextView) findViewById(R.id.dismiss)).setText(dismiss);
        ((TextView) findViewById(R.id.announcement)).setText(announcement);

        this.productId = productId;
        entrance = intent.getStringExtra("entrance");
        Map<String, String> map = new HashMap<>();
        map.put("entrance", entrance);
        StatAgent.logEvent(FlashSalesActivity.this, "vip_buy_guide_show", map);
    }

    private void trackBuyClick() {
        // With no entrance the click event is skipped entirely, but goPremium still starts the
        // purchase flow.
        if (TextUtils.isEmpty(entrance)) return;
        Map<String, String> params = new HashMap<>();
        params.put("vip_type", productId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        params.put("source", entrance);
        EventTracker.logEvent(this, "vip_buy_click", params);
    }

    public void closePage(View view) {
        try {
            finish();
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    public void goPremium(View view) {
        trackBuyClick();
        // Closing the billing dialog then calls onDismiss here; onDestroy clears this listener so
        // the agent from getInstance no longer calls back into a destroyed activity.
        billing.setOnDismissListener(this);
        billing.setEntrance(entrance);
        billing.launchBillingFlow(productId, "subs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_sales);
        bindIntentExtras();
        billing = BillingAgent.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        billing.setOnDismissListener(null);
        super.onDestroy();
    }

    /**
     * Marks the flash sale as shown only when the billing dialog closes, whether or not a purchase
     * completed; leaving through closePage does not mark it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            PromoHelper.markShown(this, "flash_sales");
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
