/*
 * Base screen for selling VIP subscriptions: subclasses supply the layout and refreshUi, and this
 * class fills in plan prices, saved-percent badges and feature texts, starts the store purchase
 * flow and may offer a discounted promotion when the user leaves. onCreate binds views and applies
 * the remote "iap_config", which sets product ids, fallback prices, promotion ids and introductory
 * or special offers. For non-VIP users it then shows prices from the "billing.prefs" cache or
 * queries the store through SkuPriceCallback, which writes formatted prices into the activity
 * fields and back into the cache. Prices reach the screen only through updatePriceViews, called
 * directly, from the callback or from a 3.5 second timeout message. A buy click records the paired
 * promotion id and the click time, and onBackPressed uses them, with billing readiness, to decide
 * whether to open VipPromotionActivity.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.utils.ServerActions;
import co.allconnected.lib.utils.UserState;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.billing.BillingStateListener;
import com.zentetro.vpnsecurity.privacy.billing.PurchaseListener;
import com.zentetro.vpnsecurity.privacy.billing.SkuCache;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses must provide getLayoutResId and refreshUi, and their layout must contain the ids
 * bound in bindViews, because the clickable views and price views are used without null checks.
 */
public abstract class VipBuyGuideActivity extends BaseActivity implements View.OnClickListener, PurchaseListener, BillingStateListener {
    /**
     * Fallback monthly saved-percent label. updatePriceViews drops its last character and parses
     * the rest as an integer, so a configured value must be digits followed by one sign, as in
     * "75%".
     */
    private String savedPercentMonth = "75%";
    /**
     * Fallback per-month prices, used when no store price is cached. formatPrice treats the first
     * character as the currency sign and the rest as a number.
     */
    private String priceMonth = "$11.99";
    private String priceYear = "$2.99";
    /**
     * Full monthly price after the introductory period. It is shown only when the store has not
     * supplied an after-introductory price.
     */
    private String introductoryPriceDefault = "$4.99";
    /**
     * Shortest time, in milliseconds, between the last buy click and leaving the screen for a
     * promotion to appear. applyPromotionConfig overwrites it with the same 3000 default when the
     * key is absent.
     */
    private long minMillisBeforeCancel = 3000;
    /**
     * Set to true only in onBillingConnected. showPromotionIfEligible returns early while it is
     * false.
     */
    private boolean billingReady = false;
    /**
     * Holds the promotion id paired with the plan last clicked, not the clicked product id. It is
     * null or empty when that plan has no active promotion, which disables the promotion for it.
     */
    private String pendingSku;
    /**
     * Wall-clock time of the last buy click. It is 0 until a plan is clicked.
     */
    private long lastBuyClickTime;
    /**
     * Source screen name from the launching intent. It is passed to the billing agent and gates
     * click tracking.
     */
    private String entrance;

    /**
     * Yearly-versus-monthly saving text computed from store prices. When present, it takes
     * priority over savedPercentMonth in the badge.
     */
    private String savedPercentYearToMonth;
    /**
     * Store-formatted per-month prices for the regular products. They are null until read from the
     * cache or set by SkuPriceCallback, and updatePriceViews prefers them over the config prices.
     */
    private String originMonthPrice;
    private String originYearPrice;
    private String originTrialPrice;

    /**
     * Promotion ids are set only by applyPromotionConfig, and only outside the day-interval
     * window. Their prices and percents start from config and are replaced by cached or store
     * values in refreshSkuPrices and SkuPriceCallback.
     */
    private String promotionMonthId;
    private String promotionYearId;
    private String promotionTrialId;
    private String promotionMonthSavedPercent;
    private String promotionYearSavedPercent;
    private String promotionTrialSavedPercent;
    private String promotionMonthPrice;
    private String promotionYearPrice;
    private String promotionTrialPrice;

    /**
     * Becomes true when applyIntroductoryConfig accepts an introductory offer. It swaps the
     * saved-percent badge for the introductory description and forces a store query while
     * afterIntroductoryPrice is still unknown.
     */
    protected boolean hasIntroductoryOffer = false;
    private String afterIntroductoryPrice;

    /**
     * Product ids that are queried and purchased. Config may replace them, and they also serve as
     * the billing.prefs keys for their cached prices, so a newly configured id starts with no
     * cached value.
     */
    private String monthSku = "sub_1_month";
    private String yearSku = "sub_12_months";
    private String trialSku = "sub_1_month_trial";

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private RefreshReceiver receiver;
    private BillingAgent billingAgent;
    protected LinearLayout layout1Month, layout12Months;
    protected TextView tryVip;
    protected Context context;
    protected LinearLayout layoutSubscription;
    protected TextView textViewVipPlan, textViewRenewTitle, textViewSubscriptionStatus, textViewRenewDay, textViewSavePercent;
    protected ProgressBar progressBar1Month, progressBar12Months;
    protected TextView textView1MonthPrice, textView12MonthsPrice, introductoryTextView;

    /**
     * Feature lines whose text may be replaced by the config "descriptions" array, by position.
     */
    protected TextView textViewNoAd, textViewFasterConnection, textViewWorldWide, textViewDeviceLimits;

    /**
     * Timeout fallback: message 0 shows whatever prices are known if the store query has not
     * answered in time. Any other message is left unhandled.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 0) {
                return false;
            }
            updatePriceViews();
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        billingAgent = BillingAgent.getInstance(this);
        entrance = getIntent().getStringExtra("entrance");

        // Views are bound before loadIapConfig because that method writes into the feature texts,
        // the trial button and the yearly layout params.
        setContentView(getLayoutResId());
        bindViews();

        // Config runs before the price refresh because it decides the product and promotion ids
        // that refreshSkuPrices uses as cache keys and query ids.
        loadIapConfig();

        // VIP users skip price loading, so their price views keep their layout defaults and the
        // progress bars are never hidden here.
        if (!UserState.isVip()) {
            refreshSkuPrices();
        }

        receiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter(ServerActions.getStepAction(context));
        registerReceiver(receiver, filter);

        // The listener is removed again in onDestroy. Purchase updates drive the subscription
        // status texts in onPurchasesUpdated.
        billingAgent.addPurchaseListener(this);
        Map<String, String> eventValue = new HashMap<>();
        eventValue.put("entrance", getIntent().getStringExtra("entrance"));
        StatAgent.logEvent(context, "vip_buy_guide_show", eventValue);
    }

    /**
     * Undoes each registration made in onCreate and onClick, so the shared billing agent keeps no
     * reference to this screen.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        billingAgent.removePurchaseListener(this);
        billingAgent.setBillingStateListener(null);
        super.onDestroy();
    }

    /**
     * The promotion check runs before the default back handling finishes this screen, so any
     * promotion activity starts as this one closes.
     */
    @Override
    public void onBackPressed() {
        showPromotionIfEligible();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cancel button goes through onBackPressed so that it gets the same promotion check as
        // the back key.
        if (id == R.id.imageViewCancel) {
            onBackPressed();
        } else if (id == R.id.layout1Month) {
            // Each buy branch registers this screen for a one-shot billing-ready notification,
            // then starts the flow for the configured product id. The product id can differ from
            // its default after config has been applied.
            billingAgent.setBillingStateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.launchBillingFlow(monthSku, BillingClient.SkuType.SUBS);
            trackBuyClick(monthSku);
            // The promotion id for the same plan is recorded, not the id that was bought, because
            // showPromotionIfEligible matches pendingSku against the promotion ids.
            pendingSku = promotionMonthId;
            lastBuyClickTime = System.currentTimeMillis();
        } else if (id == R.id.layout12Months) {
            billingAgent.setBillingStateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.launchBillingFlow(yearSku, BillingClient.SkuType.SUBS);
            trackBuyClick(yearSku);
            pendingSku = promotionYearId;
            lastBuyClickTime = System.currentTimeMillis();
        } else if (id == R.id.layoutTryVip) {
            billingAgent.setBillingStateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.launchBillingFlow(trialSku, BillingClient.SkuType.SUBS);
            trackBuyClick(trialSku);
            pendingSku = promotionTrialId;
            lastBuyClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Protected so subclasses can extend it. Every view is looked up once here, and the fields
     * stay null for ids missing from a subclass layout.
     */
    protected void bindViews() {
        findViewById(R.id.imageViewCancel).setOnClickListener(this);
        layout1Month = findViewById(R.id.layout1Month);
        layout1Month.setOnClickListener(this);
        layout12Months = findViewById(R.id.layout12Months);
        layout12Months.setOnClickListener(this);
        // The trial button is bound as a TextView, so its text can be replaced by
        // "iap_trial_text".
        tryVip = findViewById(R.id.layoutTryVip);
        tryVip.setOnClickListener(this);
        layoutSubscription = findViewById(R.id.layoutSubscription);
        textViewVipPlan = findViewById(R.id.textViewVipPlan);
        textViewRenewTitle = findViewById(R.id.textViewRenewTitle);
        textViewRenewDay = findViewById(R.id.textViewRenewDay);
        textViewSubscriptionStatus = findViewById(R.id.textViewSubscriptionStatus);
        textViewSavePercent = findViewById(R.id.textViewSavePercent);
        progressBar1Month = findViewById(R.id.progressbar1Month);
        progressBar12Months = findViewById(R.id.progressbar12Months);
        textView1MonthPrice = findViewById(R.id.textView1MonthPrice);
        textView12MonthsPrice = findViewById(R.id.textView12MonthsPrice);
        introductoryTextView = findViewById(R.id.introductoryTextView);

        textViewNoAd = findViewById(R.id.textViewNoAd);
        textViewFasterConnection = findViewById(R.id.textViewFasterConnection);
        textViewWorldWide = findViewById(R.id.textViewWorldWide);
        textViewDeviceLimits = findViewById(R.id.textViewDeviceLimits);

        // Runs last so the subclass sees all views bound.
        refreshUi();
    }

    /**
     * Applies the remote "iap_config" JSON. A missing object leaves every default in place.
     */
    private void loadIapConfig() {
        JSONObject object = RemoteConfig.getJsonConfig("iap_config");
        if (object == null) {
            return;
        }

        // Positions 0 to 3 map to the four feature lines. Empty entries keep the layout text, and
        // entries beyond position 3 are ignored.
        JSONArray descriptions = object.optJSONArray("descriptions");
        if (descriptions != null) {
            for (int i = 0; i < descriptions.length(); i++) {
                String configString = descriptions.optString(i);
                if (TextUtils.isEmpty(configString))
                    continue;

                if (i == 0 && textViewNoAd != null) {
                    textViewNoAd.setText(configString);
                } else if (i == 1 && textViewFasterConnection != null) {
                    textViewFasterConnection.setText(configString);
                } else if (i == 2 && textViewWorldWide != null) {
                    textViewWorldWide.setText(configString);
                } else if (i == 3 && textViewDeviceLimits != null) {
                    textViewDeviceLimits.setText(configString);
                }
            }
        }

        // VIP users get only the feature texts. Product, promotion and offer settings are not
        // applied.
        if (UserState.isVip())
            return;

        String tryFreeText = object.optString("iap_trial_text");
        if (!TextUtils.isEmpty(tryFreeText)) {
            tryVip.setText(tryFreeText);
        }

        // The order matters: introductory or special-offer config runs after the product config,
        // so it overrides the monthly id, price and saved percent.
        applyProductConfig(object);

        JSONObject promotionConfig = object.optJSONObject("promotion_config");
        if (promotionConfig != null) {
            applyPromotionConfig(promotionConfig);
        }

        applyIntroductoryConfig(object);
    }

    /**
     * Each value falls back to its current field when the key is absent. The top-level
     * "saved_percent" is read only when a "month" object exists.
     */
    private void applyProductConfig(JSONObject config) {
        JSONObject jMonth = config.optJSONObject("month");
        if (jMonth != null) {
            monthSku = jMonth.optString("product_id", monthSku);
            savedPercentMonth = config.optString("saved_percent", savedPercentMonth);
            priceMonth = jMonth.optString("price", priceMonth);
        }

        JSONObject jYear = config.optJSONObject("year");
        if (jYear != null) {
            yearSku = jYear.optString("product_id", yearSku);
            priceYear = jYear.optString("price", priceYear);
        }

        JSONObject jTrial = config.optJSONObject("trial");
        if (jTrial != null) {
            trialSku = jTrial.optString("product_id", trialSku);
        }
    }

    /**
     * Promotion ids are filled in only when more than "day_interval" days have passed since a
     * promotion was last shown. Otherwise they stay null and no promotion is offered on back. The
     * time of the last promotion is written by showPromotionIfEligible.
     */
    private void applyPromotionConfig(JSONObject config) {
        minMillisBeforeCancel = config.optLong("min_millis_before_cancel", 3000);
        SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        long lastTimeOfShowingPromotion = preferences.getLong("last_time_show_promotion", 0);
        long dayInterval = config.optInt("day_interval", 2);
        // With the default of 2 days, the window is 2 × 86,400,000 = 172,800,000 ms. The long
        // arithmetic keeps larger intervals from overflowing, and a stored time of 0 always
        // passes.
        if ((System.currentTimeMillis() - lastTimeOfShowingPromotion) > dayInterval * 24 * 60 * 60 * 1000) {
            JSONObject jMonthP = config.optJSONObject("month");
            if (jMonthP != null) {
                promotionMonthId = jMonthP.optString("product_id");
                // One top-level "saved_percent" is shared by the month, year and trial promotions.
                // optString without a fallback yields an empty string when a key is missing.
                promotionMonthSavedPercent = config.optString("saved_percent");
                promotionMonthPrice = jMonthP.optString("price");
            }

            JSONObject jYearP = config.optJSONObject("year");
            if (jYearP != null) {
                promotionYearId = jYearP.optString("product_id");
                promotionYearSavedPercent = config.optString("saved_percent");
                promotionYearPrice = jYearP.optString("price");
            }

            JSONObject jTrialP = config.optJSONObject("trial");
            if (jTrialP != null) {
                promotionTrialId = jTrialP.optString("product_id");
                promotionTrialSavedPercent = config.optString("saved_percent");
                promotionTrialPrice = jTrialP.optString("price");
            }
        }
    }

    /**
     * The introductory offer and the special offer are mutually exclusive: the special offer
     * applies only when the introductory branch is not taken.
     */
    private void applyIntroductoryConfig(JSONObject config) {
        // Prioritize introductory config
        JSONObject introductoryConfig = config.optJSONObject("introductory_config");
        // The introductory offer needs a loaded user whose VIP info has no subscription product
        // id.
        if (introductoryConfig != null && UserState.user != null && TextUtils.isEmpty(UserState.user.getVipInfo().getSku())) {
            monthSku = introductoryConfig.optString("product_id", monthSku);
            priceMonth = introductoryConfig.optString("introductory_price", priceMonth);
            // In this branch "introductory_price" becomes the shown monthly price, and "price"
            // becomes the full price after the offer.
            introductoryPriceDefault = introductoryConfig.optString("price", introductoryPriceDefault);
            savedPercentMonth = introductoryConfig.optString("saved_percent", savedPercentMonth);
            hasIntroductoryOffer = true;

            // Adjust 12month's margin bottom
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout12Months.getLayoutParams();
            layoutParams.goneBottomMargin = (int) getResources().getDimension(R.dimen.vip_page_btn_gone_margin_bottom_adjusted);
            layout12Months.setLayoutParams(layoutParams);
        } else {
            // Then special offer config
            JSONObject specialOfferConfig = config.optJSONObject("special_offer_config");
            if (specialOfferConfig != null) {
                monthSku = specialOfferConfig.optString("product_id", monthSku);
                savedPercentMonth = specialOfferConfig.optString("saved_percent", savedPercentMonth);
                priceMonth = specialOfferConfig.optString("price", priceMonth);
            }
        }
    }

    /**
     * Loads cached store prices keyed by the current product ids, then decides whether to ask the
     * store again or to show the cached and fallback values at once.
     */
    private void refreshSkuPrices() {
        SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        originMonthPrice = preferences.getString(monthSku, null);
        originYearPrice = preferences.getString(yearSku, null);
        originTrialPrice = preferences.getString(trialSku, null);
        // Keys derived from monthSku match those written by SkuPriceCallback.saveMonthlyPrices.
        afterIntroductoryPrice = preferences.getString(monthSku + "_after_introductory", null);
        savedPercentYearToMonth = preferences.getString(monthSku + "_saved_percent_y2m", null);
        long lastTimeOfRefreshingSkuPrices = preferences.getLong("refresh_sku_prices_time3", 0);

        if (!TextUtils.isEmpty(promotionMonthId)) {
            String price = preferences.getString(promotionMonthId, null);
            if (!TextUtils.isEmpty(price)) {
                promotionMonthPrice = price;
            } else {
                // A promotion id without a cached price resets the refresh time to 0, which forces
                // the store query below.
                lastTimeOfRefreshingSkuPrices = 0;
            }
            promotionMonthSavedPercent = preferences.getString(promotionMonthId + "_saved_percent", promotionMonthSavedPercent);
        }

        if (!TextUtils.isEmpty(promotionYearId)) {
            String price = preferences.getString(promotionYearId, null);
            if (!TextUtils.isEmpty(price)) {
                promotionYearPrice = price;
            } else {
                lastTimeOfRefreshingSkuPrices = 0;
            }
            promotionYearSavedPercent = preferences.getString(promotionYearId + "_saved_percent", promotionYearSavedPercent);
        }

        if (!TextUtils.isEmpty(promotionTrialId)) {
            String price = preferences.getString(promotionTrialId, null);
            if (!TextUtils.isEmpty(price)) {
                promotionTrialPrice = price;
            } else {
                lastTimeOfRefreshingSkuPrices = 0;
            }
            promotionTrialSavedPercent = preferences.getString(promotionTrialId + "_saved_percent", promotionTrialSavedPercent);
        }

        // A store query happens when the last refresh is more than 24 hours (86,400,000 ms) old,
        // when any of the three regular prices is missing from the cache, or when an introductory
        // offer lacks its after-introductory price.
        if ((System.currentTimeMillis() - lastTimeOfRefreshingSkuPrices) > 1000 * 60 * 60 * 24
                || !(!TextUtils.isEmpty(originMonthPrice) && !TextUtils.isEmpty(originYearPrice) && !TextUtils.isEmpty(originTrialPrice))
                || (hasIntroductoryOffer && TextUtils.isEmpty(afterIntroductoryPrice))) {
            List<String> skuIds = new ArrayList<>();
            // promotionSkuIds tells the callback which ids are promotions, and that decides
            // whether a store price fills the promotion fields or the regular origin fields.
            List<String> promotionSkuIds = new ArrayList<>();
            skuIds.add(monthSku);
            skuIds.add(yearSku);
            skuIds.add(trialSku);
            if (!TextUtils.isEmpty(promotionMonthId)) {
                skuIds.add(promotionMonthId);
                promotionSkuIds.add(promotionMonthId);
            }
            if (!TextUtils.isEmpty(promotionYearId)) {
                skuIds.add(promotionYearId);
                promotionSkuIds.add(promotionYearId);
            }
            if (!TextUtils.isEmpty(promotionTrialId)) {
                skuIds.add(promotionTrialId);
                promotionSkuIds.add(promotionTrialId);
            }
            // The callback keeps only a weak reference to this screen and writes its results to
            // the cache whether or not the screen still exists.
            billingAgent.querySkuDetails(BillingClient.SkuType.SUBS, skuIds, new SkuPriceCallback(this, promotionSkuIds));

            // If the store has not answered within 3.5 seconds, prices are shown from the cache
            // and config. A later store answer calls updatePriceViews again.
            uiHandler.sendEmptyMessageDelayed(0, 3500);
        } else {
            // Everything needed is cached and fresh, so no progress state is kept.
            updatePriceViews();
        }
    }

    /**
     * Replaces the progress bars with prices. Store-formatted prices are preferred, and the config
     * fallbacks are normalised through formatPrice.
     */
    private void updatePriceViews() {
        // Cancels the pending timeout so that it does not redraw after an answer that arrived
        // first.
        uiHandler.removeMessages(0);
        progressBar1Month.setVisibility(View.GONE);
        progressBar12Months.setVisibility(View.GONE);
        textView1MonthPrice.setVisibility(View.VISIBLE);
        textView12MonthsPrice.setVisibility(View.VISIBLE);
        String price1Month = null;
        // A cached store price longer than 10 characters is not shown, and the config fallback is
        // used instead.
        if (!TextUtils.isEmpty(originMonthPrice) && originMonthPrice.length() <= 10) {
            price1Month = originMonthPrice;
        } else {
            price1Month = formatPrice(priceMonth);
        }
        textView1MonthPrice.setText(getString(R.string.vip_text_price_per_month, price1Month));

        String price12Months = null;
        if (!TextUtils.isEmpty(originYearPrice) && originYearPrice.length() <= 10) {
            price12Months = originYearPrice;
        } else {
            price12Months = formatPrice(priceYear);
        }
        textView12MonthsPrice.setText(getString(R.string.vip_text_price_per_month, price12Months));

        // With an introductory offer, the description shows the first-period price and the later
        // full price in place of the saved-percent badge.
        if (hasIntroductoryOffer) {
            textViewSavePercent.setVisibility(View.INVISIBLE);
            introductoryTextView.setVisibility(View.VISIBLE);

            // The fallback is written back to the field, so later calls reuse it, and
            // refreshSkuPrices still sees it as missing only on the next screen.
            if (TextUtils.isEmpty(afterIntroductoryPrice)) {
                afterIntroductoryPrice = formatPrice(introductoryPriceDefault);
            }

            if (TextUtils.isEmpty(originMonthPrice)) {
                introductoryTextView.setText(getString(R.string.vip_text_introductory_purchase_description, formatPrice(priceMonth), afterIntroductoryPrice));
            } else {
                introductoryTextView.setText(getString(R.string.vip_text_introductory_purchase_description, originMonthPrice, afterIntroductoryPrice));
            }
        } else {
            textViewSavePercent.setVisibility(View.VISIBLE);
            introductoryTextView.setVisibility(View.GONE);

            // A store-derived yearly saving wins. Otherwise the configured monthly percent is
            // reformatted for the locale.
            if (!TextUtils.isEmpty(savedPercentYearToMonth)) {
                textViewSavePercent.setText(getString(R.string.vip_text_money_saved_percent, savedPercentYearToMonth));
            } else {
                String savedPercent = savedPercentMonth;
                try {
                    // For example, "75%" gives "75", then 75 / 100 = 0.75, which is formatted as
                    // the locale's percent text. Input that does not parse is logged and shown
                    // unchanged.
                    String percentString = savedPercent.substring(0, savedPercent.length() - 1);
                    int percent = Integer.valueOf(percentString);
                    float percentFloat = percent / 100f;
                    String format = NumberFormat.getPercentInstance(Locale.getDefault()).format(percentFloat);
                    if (!TextUtils.isEmpty(format)) {
                        savedPercent = format;
                    }
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
                textViewSavePercent.setText(getString(R.string.vip_text_money_saved_percent, savedPercent));
            }
        }
    }

    /**
     * Redraws the subclass UI when the library broadcasts that user info was refreshed. Other
     * steps are ignored.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                refreshUi();
            }
        }
    }

    /**
     * Called at the end of bindViews and again after each user-info refresh broadcast.
     */
    protected abstract void refreshUi();

    protected abstract int getLayoutResId();

    /**
     * Treats the first character as the currency sign and reformats the rest to two decimals in
     * the default locale. For example, "$4.99" stays "$4.99", or becomes "$4,99" where the comma
     * is the decimal separator. Empty, null or non-numeric input is logged and returned as is.
     */
    protected String formatPrice(String price) {
        try {
            float f = Float.parseFloat(price.substring(1));
            String format = String.format(Locale.getDefault(), "%.2f", f);
            return price.charAt(0) + format;
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return price;
    }

    /**
     * Opens VipPromotionActivity only when the user is not VIP, billing has reported ready, the
     * last buy click is at least minMillisBeforeCancel old, the API level is at least 17, and the
     * clicked plan has a promotion id.
     */
    private void showPromotionIfEligible() {
        if (UserState.isVip() || !billingReady) {
            return;
        }

        // A buy click 1,000 ms ago with the 3,000 ms default returns here, so leaving right after
        // starting a purchase shows no promotion.
        if ((System.currentTimeMillis() - lastBuyClickTime) < minMillisBeforeCancel) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (TextUtils.isEmpty(pendingSku)) {
            return;
        }

        // Each plan's promotion is shown only when its price and saved percent are both known.
        if (TextUtils.equals(pendingSku, promotionMonthId)) {
            if (!TextUtils.isEmpty(promotionMonthPrice) && !TextUtils.isEmpty(promotionMonthSavedPercent)) {
                SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                // Recording the show time starts the day-interval window that applyPromotionConfig
                // checks next time.
                preferences.edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                Intent intent = new Intent(this, VipPromotionActivity.class);
                intent.putExtra("promotion_price", promotionMonthPrice);
                intent.putExtra("saved_percent", promotionMonthSavedPercent);
                // The original price falls back to a fixed literal when no store price is cached.
                if (TextUtils.isEmpty(originMonthPrice)) {
                    intent.putExtra("origin_price", "$11.99");
                } else {
                    intent.putExtra("origin_price", originMonthPrice);
                }
                intent.putExtra("is_trial", false);
                intent.putExtra("promotion_id", promotionMonthId);
                startActivity(intent);
            }
        } else if (TextUtils.equals(pendingSku, promotionYearId)) {
            if (!TextUtils.isEmpty(promotionYearPrice) && !TextUtils.isEmpty(promotionYearSavedPercent)) {
                SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                preferences.edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                Intent intent = new Intent(this, VipPromotionActivity.class);
                intent.putExtra("promotion_price", promotionYearPrice);
                intent.putExtra("saved_percent", promotionYearSavedPercent);
                if (TextUtils.isEmpty(originYearPrice)) {
                    intent.putExtra("origin_price", "$2.99");
                } else {
                    intent.putExtra("origin_price", originYearPrice);
                }
                intent.putExtra("is_trial", false);
                intent.putExtra("promotion_id", promotionYearId);
                startActivity(intent);
            }
        } else if (TextUtils.equals(pendingSku, promotionTrialId)) {
            if (!TextUtils.isEmpty(promotionTrialPrice) && !TextUtils.isEmpty(promotionTrialSavedPercent)) {
                SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                preferences.edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                Intent intent = new Intent(this, VipPromotionActivity.class);
                intent.putExtra("promotion_price", promotionTrialPrice);
                intent.putExtra("saved_percent", promotionTrialSavedPercent);
                if (TextUtils.isEmpty(originTrialPrice)) {
                    intent.putExtra("origin_price", "$11.99");
                } else {
                    intent.putExtra("origin_price", originTrialPrice);
                }
                // Only the trial promotion is flagged as a trial to the promotion screen.
                intent.putExtra("is_trial", true);
                intent.putExtra("promotion_id", promotionTrialId);
                startActivity(intent);
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the activity. Store results go both to
     * billing.prefs and, if the activity is still alive, to its fields.
     */
    private static class SkuPriceCallback implements SkuDetailsResponseListener {
        private WeakReference<VipBuyGuideActivity> activityRef;
        private Context appContext;
        /**
         * Ids that were queried as promotions. They decide whether a result fills the promotion
         * fields or the regular ones, and which saved-percent calculation applies.
         */
        private List<String> promotionSkus;

        SkuPriceCallback(VipBuyGuideActivity activity, List<String> promotionSkus) {
            this.appContext = activity.getApplicationContext();
            this.activityRef = new WeakReference<>(activity);
            this.promotionSkus = promotionSkus;
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // On a failed query nothing is written, not even the refresh time, so the next open
            // queries again, and the timeout message still shows the fallback prices.
            if (responseCode != BillingClient.BillingResponse.OK) {
                return;
            }

            // Cache SkuDetails
            SkuCache.saveSkuDetails(appContext, skuDetailsList);

            // May be null if the activity was collected. The cache is still updated below.
            VipBuyGuideActivity activity = activityRef.get();

            SharedPreferences preferences = appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            long refreshTime = System.currentTimeMillis();
            // Written before the loop and committed with the prices in a single apply.
            editor.putLong("refresh_sku_prices_time3", refreshTime);

            for (SkuDetails skuDetails : skuDetailsList) {
                String period = skuDetails.getSubscriptionPeriod();
                String trialPeriod = skuDetails.getFreeTrialPeriod();
                // A product with a free-trial period counts as a trial whatever its subscription
                // period. Other products are sorted by "P1M" or "P1Y", and any other period is
                // ignored.
                boolean hasFreeTrial = !TextUtils.isEmpty(trialPeriod);
                if (hasFreeTrial) {
                    saveTrialPrices(activity, editor, skuDetails, skuDetailsList);
                    continue;
                }

                if (TextUtils.equals(period, "P1M")) {
                    saveMonthlyPrices(activity, editor, skuDetails, skuDetailsList);
                } else if (TextUtils.equals(period, "P1Y")) {
                    saveYearlyPrices(activity, editor, skuDetails, skuDetailsList);
                }
            }

            editor.apply();

            // Redraws the prices and cancels the pending timeout.
            if (activity != null) {
                activity.updatePriceViews();
            }
        }

        /**
         * A monthly product with an introductory price stores that price as its display price and
         * its full price as the after-introductory price. The yearly saving is computed for
         * regular products only.
         */
        private void saveMonthlyPrices(VipBuyGuideActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> skuDetailsList) {
            String introductoryPrice = skuDetails.getIntroductoryPrice();
            String skuId = skuDetails.getSku();
            String savedPercentYear2Month = computeYearlySavedPercent(skuDetails, skuDetailsList);
            if (!TextUtils.isEmpty(introductoryPrice)) {
                String introductoryPriceFormatted = formatSkuPrice(skuDetails, 1f, true);
                String afterIntroductoryPrice = formatFullPrice(skuDetails);
                String savedPercent = computePromotionSavedPercent(skuDetails, skuDetailsList);

                if (activity != null) {
                    if (isPromotionSku(skuId)) {
                        activity.promotionMonthPrice = introductoryPriceFormatted;
                        activity.promotionMonthSavedPercent = savedPercent;
                    } else {
                        activity.originMonthPrice = introductoryPriceFormatted;
                        activity.afterIntroductoryPrice = afterIntroductoryPrice;
                        activity.savedPercentYearToMonth = savedPercentYear2Month;
                    }
                }

                // Cache keys are the product id plus a suffix, matching the reads in
                // refreshSkuPrices. Null values are stored for percents that do not apply.
                editor.putString(skuId, introductoryPriceFormatted)
                        .putString(skuId + "_saved_percent", savedPercent)
                        .putString(skuId + "_after_introductory", afterIntroductoryPrice)
                        .putString(skuId + "_saved_percent_y2m", savedPercentYear2Month);
            } else {
                String priceFormatted = formatFullPrice(skuDetails);
                String savedPercent = computePromotionSavedPercent(skuDetails, skuDetailsList);
                if (activity != null) {
                    if (isPromotionSku(skuId)) {
                        activity.promotionMonthPrice = priceFormatted;
                        activity.promotionMonthSavedPercent = savedPercent;
                    } else {
                        activity.originMonthPrice = priceFormatted;
                        activity.savedPercentYearToMonth = savedPercentYear2Month;
                    }
                }

                editor.putString(skuId, priceFormatted)
                        .putString(skuId + "_saved_percent", savedPercent)
                        .putString(skuId + "_saved_percent_y2m", savedPercentYear2Month);
            }
        }

        /**
         * A yearly price is stored as a per-month amount. For example, 35,990,000 micros gives
         * 35.99 × 1/12 ≈ 2.999, which is shown as "2.99" after the prefix... rounded by "%.2f" to
         * "3.00".
         */
        private void saveYearlyPrices(VipBuyGuideActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> skuDetailsList) {
            String skuId = skuDetails.getSku();
            String priceFormatted = formatScaledPrice(skuDetails, 1 / 12f);
            String savedPercent = computePromotionSavedPercent(skuDetails, skuDetailsList);
            if (activity != null) {
                if (isPromotionSku(skuId)) {
                    activity.promotionYearPrice = priceFormatted;
                    activity.promotionYearSavedPercent = savedPercent;
                } else {
                    activity.originYearPrice = priceFormatted;
                }
            }

            editor.putString(skuId, priceFormatted)
                    .putString(skuId + "_saved_percent", savedPercent);
        }

        /**
         * Trial products store their full recurring price, not the trial price.
         */
        private void saveTrialPrices(VipBuyGuideActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> skuDetailsList) {
            String skuId = skuDetails.getSku();
            String priceFormatted = formatFullPrice(skuDetails);
            String savedPercent = computePromotionSavedPercent(skuDetails, skuDetailsList);
            if (activity != null) {
                if (isPromotionSku(skuId)) {
                    activity.promotionTrialPrice = priceFormatted;
                    activity.promotionTrialSavedPercent = savedPercent;
                } else {
                    activity.originTrialPrice = priceFormatted;
                }
            }

            editor.putString(skuId, priceFormatted)
                    .putString(skuId + "_saved_percent", savedPercent);
        }

        private String formatFullPrice(SkuDetails skuDetails) {
            return formatSkuPrice(skuDetails, 1, false);
        }

        private String formatScaledPrice(SkuDetails skuDetails, float scale) {
            return formatSkuPrice(skuDetails, scale, false);
        }

        /**
         * Rebuilds the price from the micros amount so it can be scaled, keeping the store's
         * currency prefix and formatting two decimals in the default locale. It returns null when
         * the store price text is empty.
         */
        private String formatSkuPrice(SkuDetails skuDetails, float scale, boolean isIntroductoryPrice) {
            String price = isIntroductoryPrice ? skuDetails.getIntroductoryPrice() : skuDetails.getPrice();
            if (!TextUtils.isEmpty(price)) {
                int i = 0;
                // Everything before the first digit is taken as the currency prefix. For example,
                // "$11.99" gives "$", while a price that starts with a digit gives an empty
                // prefix.
                while (i < price.length()
                        && !Character.isDigit(price.charAt(i))) {
                    i++;
                }

                // A price text with no digit at all uses the currency code as the prefix.
                String currencyPrefix = (i == price.length())
                        ? skuDetails.getPriceCurrencyCode() : price.substring(0, i);
                long priceAmountMicros;
                // For the introductory case, an unparsable introductory micros value is logged and
                // the regular price is used instead.
                if (isIntroductoryPrice && !TextUtils.isEmpty(skuDetails.getIntroductoryPriceAmountMicros())) {
                    try {
                        priceAmountMicros = Long.parseLong(skuDetails.getIntroductoryPriceAmountMicros());
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                        priceAmountMicros = skuDetails.getPriceAmountMicros();
                    }
                } else {
                    priceAmountMicros = skuDetails.getPriceAmountMicros();
                }

                // For example, 11,990,000 micros at scale 1 gives 11.99.
                float amount = priceAmountMicros / 1_000_000f * scale;

                return currencyPrefix + String.format(Locale.getDefault(), "%.2f", amount);
            }
            return null;
        }

        /**
         * Only promotion products get a saving. It compares them with the first other product in
         * the list that has the same trial period and subscription period, and returns null when
         * none matches.
         */
        private String computePromotionSavedPercent(SkuDetails skuDetails, List<SkuDetails> allProducts) {
            if (!isPromotionSku(skuDetails.getSku())) {
                return null;
            }

            String savedPercent = null;
            for (int i = 0; i < allProducts.size(); i++) {
                SkuDetails product = allProducts.get(i);
                if (TextUtils.equals(skuDetails.getSku(), product.getSku())) {
                    continue;
                }

                if (TextUtils.equals(skuDetails.getFreeTrialPeriod(), product.getFreeTrialPeriod())
                        && TextUtils.equals(skuDetails.getSubscriptionPeriod(), product.getSubscriptionPeriod())) {
                    // For example, a regular 11,990,000 against a promotion 5,990,000 gives
                    // 6,000,000 / 11,990,000 ≈ 0.5004, formatted as "50%".
                    float saved = (product.getPriceAmountMicros() - skuDetails.getPriceAmountMicros()) * 1.f / product.getPriceAmountMicros();
                    // A promotion dearer than its counterpart gets no saving text.
                    if (saved < 0) {
                        return null;
                    }

                    savedPercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(saved);
                    break;
                }
            }

            return savedPercent;
        }

        /**
         * Only regular products get this value. It compares the monthly price with the first other
         * product in list order that has a yearly period.
         */
        private String computeYearlySavedPercent(SkuDetails skuDetails, List<SkuDetails> allProducts) {
            if (isPromotionSku(skuDetails.getSku())) {
                return null;
            }

            String savedPercent = null;
            for (int i = 0; i < allProducts.size(); i++) {
                SkuDetails product = allProducts.get(i);
                if (TextUtils.equals(skuDetails.getSku(), product.getSku())) {
                    continue;
                }

                if (TextUtils.equals(product.getSubscriptionPeriod(), "P1Y")) {
                    // share saved by paying yearly instead of monthly, per month
                    float saved = (skuDetails.getPriceAmountMicros() - product.getPriceAmountMicros() / 12f) / skuDetails.getPriceAmountMicros();
                    // For example, a month at 11.99 and a year at 35.88 give (11.99 − 2.99) /
                    // 11.99 ≈ 0.75, or "75%". A yearly plan dearer per month gives null.
                    if (saved < 0) {
                        return null;
                    }

                    savedPercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(saved);
                    break;
                }
            }

            return savedPercent;
        }

        /**
         * A null id matches only a null entry, because TextUtils.equals treats two nulls as equal.
         */
        private boolean isPromotionSku(String sku) {
            for (String promotionSku : promotionSkus) {
                if (TextUtils.equals(sku, promotionSku)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Clicks are logged only when the screen was opened with an entrance extra.
     */
    private void trackBuyClick(String skuId) {
        if (TextUtils.isEmpty(entrance)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", skuId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        params.put("source", entrance);
        EventTracker.logEvent(context, "vip_buy_click", params);
    }

    /**
     * Only VIP users with a non-null purchase list are handled. The first purchase matching the
     * user's subscription id sets the status texts, with auto-renewing selecting the "on" and
     * renew-day texts.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        if (purchases != null && UserState.isVip()) {
            for (Purchase purchase : purchases) {
                if (TextUtils.equals(purchase.getSku(), UserState.user.getVipInfo().getSku())) {
                    if (purchase.isAutoRenewing()) {
                        textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_on);
                        textViewRenewTitle.setText(R.string.vip_text_renew_day);
                    } else {
                        textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_off);
                        textViewRenewTitle.setText(R.string.vip_text_expire_day);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clearing the listener first makes this a one-shot notification per buy click, because
     * onClick registers the listener again each time.
     */
    @Override
    public void onBillingConnected() {
        billingAgent.setBillingStateListener(null);
        billingReady = true;
    }
}
