/*
 * Tests the VIP purchase pages IapGeneralActivity and IapLayoutTestActivity: prices from the
 * store, the cache or the remote config, texts and layout driven by remote config, the current
 * plan of a VIP user, the billing dialog and the promotion offered on back. The Store, UserState
 * and remote_config.json written through TestSupport.writeFile are set before a page opens,
 * because the page reads them during setup. open() passes entrance "home", which reappears as the
 * source in logged buy events, and billingPrefs() is the "billing.prefs" file holding cached
 * prices and the promotion time.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.events;
import static com.zentetro.vpnsecurity.privacy.TestSupport.idle;
import static com.zentetro.vpnsecurity.privacy.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.utils.UserState;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.Store;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class VipBuyGuideActivityTest {
    /**
     * Promotion config with no minimum wait before cancelling, a 50% saving and a $5.99 monthly
     * promotion product; the cooldown test derives a 60000 ms variant by string replacement, so
     * the "min_millis_before_cancel": 0 text must stay exact.
     */
    private static final String PROMOTION = "{\"iap_config\": {\"promotion_config\": {\"min_millis_before_cancel\": 0,"
            + " \"saved_percent\": \"50%\", \"month\": {\"product_id\": \"sub_1_month_promo\", \"price\": \"$5.99\"}}}}";

    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    private static <T extends Activity> T open(Class<T> page, String mode) {
        Intent intent = new Intent(app(), page).putExtra("entrance", "home").putExtra("mode", mode);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static SharedPreferences billingPrefs() {
        return app().getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a SkuDetails from a JSON string carrying the given id, subscription period, price,
     * price in micros and free-trial period, in USD.
     */
    private static SkuDetails sku(String id, String period, String price, long micros, String trial) throws Exception {
        return new SkuDetails("{\"productId\": \"" + id + "\", \"type\": \"subs\", \"price\": \"" + price + "\", \"price_amount_micros\": "
                + micros + ", \"price_currency_code\": \"USD\", \"subscriptionPeriod\": \"" + period + "\", \"freeTrialPeriod\": \"" + trial + "\"}");
    }

    /**
     * Makes the current user a VIP holding the given product, with a fixed expiry that the renewal
     * test expects shown month first.
     */
    private static void makeVip(String sku) {
        long expire = new GregorianCalendar(2030, 0, 5).getTimeInMillis();
        UserState.user = new VpnUser(new VipInfo(sku, true, expire));
    }

    @Test
    public void configPricesShowWhenTheStoreDoesNotAnswer() {
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        idle();
        // The bar is still visible after idle() because the page keeps waiting for store prices
        // that never arrive.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressbar1Month).getVisibility());
        // Advancing 3.5 s passes the page's wait, so it falls back to config prices: $11.99 per
        // month, $2.99 per month for 12 months, and 1 - 2.99/11.99 ≈ 0.751 gives "Save 75%".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, page.findViewById(R.id.progressbar1Month).getVisibility());
        assertEquals("$11.99 / month", text(page, R.id.textView1MonthPrice));
        assertEquals("$2.99 / month", text(page, R.id.textView12MonthsPrice));
        assertEquals("Save 75%", text(page, R.id.textViewSavePercent));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutTryVip).getVisibility());
        // In left-to-right layouts the feature icon is the left compound drawable, index 0; the
        // "ar" test checks the mirror case.
        assertNotNull(((TextView) page.findViewById(R.id.textViewNoAd)).getCompoundDrawables()[0]);
    }

    @Test
    public void storePricesAreCachedAndShown() throws Exception {
        Store.setProducts(Arrays.asList(sku("sub_1_month", "P1M", "$11.99", 11_990_000, ""),
                sku("sub_12_months", "P1Y", "$35.99", 35_990_000, ""), sku("sub_1_month_trial", "P1M", "$11.99", 11_990_000, "P7D")));
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        idle();
        assertEquals("$11.99 / month", text(page, R.id.textView1MonthPrice));
        // The 12-month price is shown per month: $35.99 / 12 ≈ $2.999, rounded to $3.00, and 1 -
        // 3.00/11.99 ≈ 0.750 still gives "Save 75%".
        assertEquals("$3.00 / month", text(page, R.id.textView12MonthsPrice));
        assertEquals("Save 75%", text(page, R.id.textViewSavePercent));
        // The cache keeps the per-month figure, not the store's $35.99, under the product id.
        assertEquals("$3.00", billingPrefs().getString("sub_12_months", null));
        assertTrue(app().getSharedPreferences("sku_details.prefs", Context.MODE_PRIVATE).contains("sub_1_month_trial"));
    }

    @Test
    public void aFreshCachedPriceWinsUnlessItIsTooLong() {
        // A refresh time of now makes the cache fresh, so the page does not wait for the store and
        // its texts are set right after setup.
        billingPrefs().edit().putString("sub_1_month", "$5.00").putString("sub_12_months", "USD 1,000,000.00")
                .putString("sub_1_month_trial", "$5.00").putLong("refresh_sku_prices_time3", System.currentTimeMillis()).apply();
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        assertEquals("$5.00 / month", text(page, R.id.textView1MonthPrice));
        // The cached "USD 1,000,000.00" is rejected as too long, so the 12-month price falls back
        // to the config's $2.99 while the monthly "$5.00" is used.
        assertEquals("$2.99 / month", text(page, R.id.textView12MonthsPrice));
    }

    @Test
    public void remoteConfigSetsTextsAndTheIntroductoryOfferHidesTheTrial() throws Exception {
        TestSupport.writeFile("remote_config.json", "{\"iap_config\": {\"descriptions\": [\"Fast\"], \"introductory_config\":"
                + " {\"product_id\": \"sub_intro\", \"introductory_price\": \"$1\", \"price\": \"$8\"}}}");
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Fast", text(page, R.id.textViewNoAd));
        // The config's "$1" and "$8" come out reformatted with two decimals.
        assertEquals("$1.00 for the first month, then $8.00 / month", text(page, R.id.introductoryTextView));
        // refreshUi runs before the config is read, so the offer hides the trial from the next user refresh on.
        VpnAgent.getInstance(app()).refreshUserInfo(false);
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.layoutTryVip).getVisibility());
    }

    @Test
    public void trialButtonFollowsTheRemoteFlag() throws Exception {
        TestSupport.writeFile("remote_config.json", "{\"trial_config\": {\"enabled\": false}}");
        // With the trial disabled in remote config, the no-commitment text is hidden from setup
        // on.
        assertEquals(View.GONE, open(IapGeneralActivity.class, null).findViewById(R.id.noCommitmentTextView).getVisibility());
    }

    @Test
    @Config(qualifiers = "ar")
    public void featureIconsSitOnTheRightInRightToLeftLayouts() {
        TextView noAd = open(IapGeneralActivity.class, null).findViewById(R.id.textViewNoAd);
        // Under the "ar" locale the icon moves to index 2, the right drawable.
        assertNull(noAd.getCompoundDrawables()[0]);
        assertNotNull(noAd.getCompoundDrawables()[2]);
    }

    @Test
    public void vipUserSeesThePlanAndAPurchaseUpdateSetsTheRenewal() throws Exception {
        makeVip("sub_12_months");
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutSubscription).getVisibility());
        assertEquals("12 months plan", text(page, R.id.textViewVipPlan));
        assertEquals("Renews on", text(page, R.id.textViewRenewTitle));
        assertEquals("Jan 05,2030", text(page, R.id.textViewRenewDay));

        // The store reports the 12-month purchase as not auto-renewing; clicking that plan runs a
        // purchase that returns it, and the page then shows the status and swaps "Renews on" for
        // "Expires on".
        Store.setPurchase(new Purchase("{\"productId\": \"sub_12_months\", \"autoRenewing\": false}", ""));
        page.findViewById(R.id.layout12Months).performClick();
        idle();
        assertEquals("Auto-renewal: off", text(page, R.id.textViewSubscriptionStatus));
        assertEquals("Expires on", text(page, R.id.textViewRenewTitle));
    }

    @Test
    public void abPageFollowsTheModeAndNamesTheTrialBeforeTheMonthlyPlan() {
        IapLayoutTestActivity page = open(IapLayoutTestActivity.class, "test_1");
        View tryVip = page.findViewById(R.id.layoutTryVip);
        // Mode "test_1" anchors the trial row above the no-commitment text; any other mode leaves
        // that constraint unset.
        assertEquals(R.id.noCommitmentTextView, ((ConstraintLayout.LayoutParams) tryVip.getLayoutParams()).bottomToTop);
        tryVip = open(IapLayoutTestActivity.class, "other").findViewById(R.id.layoutTryVip);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, ((ConstraintLayout.LayoutParams) tryVip.getLayoutParams()).bottomToTop);

        // Each pair is a product id and the plan label the page shows for it: the trial and
        // "lifetime" both read "Free VIP trial", and "sub_1_month" and "monthly" both read "1
        // month plan".
        String[][] plans = {{"sub_1_month_trial", "Free VIP trial"}, {"sub_1_month", "1 month plan"},
                {"monthly", "1 month plan"}, {"sub_12_months", "12 months plan"}, {"lifetime", "Free VIP trial"}};
        for (String[] plan : plans) {
            makeVip(plan[0]);
            assertEquals(plan[1], text(open(IapLayoutTestActivity.class, "test_1"), R.id.textViewVipPlan));
        }
    }

    @Test
    public void buyingGoesThroughTheBillingDialogAndEndsUnpaid() {
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        page.findViewById(R.id.layout1Month).performClick();
        // The click shows the billing dialog; idle() lets the purchase finish, which closes it and
        // logs the result with source "home" from open() and the clicked product.
        Dialog billingDialog = ShadowDialog.getLatestDialog();
        assertTrue(billingDialog.isShowing());
        idle();
        assertFalse(billingDialog.isShowing());
        assertTrue(events().contains("vip_buy_result {result=1, source=home, sku=sub_1_month}"));
    }

    @Test
    public void backingOutAfterABuyAttemptOffersThePromotion() throws Exception {
        TestSupport.writeFile("remote_config.json", PROMOTION);
        IapGeneralActivity page = open(IapGeneralActivity.class, null);
        page.findViewById(R.id.layout1Month).performClick();
        idle();
        // Backing out after a buy attempt, with no earlier promotion time saved, starts
        // VipPromotionActivity with the config's promotion price and saving and $11.99 as origin
        // price, and saves the show time.
        page.onBackPressed();
        Intent promotion = nextStarted();
        assertEquals(VipPromotionActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals("$5.99", promotion.getStringExtra("promotion_price"));
        assertEquals("50%", promotion.getStringExtra("saved_percent"));
        assertEquals("$11.99", promotion.getStringExtra("origin_price"));
        assertTrue(billingPrefs().getLong("last_time_show_promotion", 0) > 0);
    }

    @Test
    public void noPromotionWithinTheCooldownOrTooSoonAfterTheClick() throws Exception {
        // The first config is blocked by the show time saved just before the loop; the prefs are
        // cleared after it, so the second is blocked only by its 60000 ms minimum wait after the
        // click.
        String[] configs = {PROMOTION, PROMOTION.replace("\"min_millis_before_cancel\": 0", "\"min_millis_before_cancel\": 60000")};
        billingPrefs().edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
        for (String config : configs) {
            TestSupport.writeFile("remote_config.json", config);
            IapGeneralActivity page = open(IapGeneralActivity.class, null);
            page.findViewById(R.id.layout1Month).performClick();
            idle();
            page.onBackPressed();
            assertNull(nextStarted());
            billingPrefs().edit().clear().apply();
        }
    }
}
