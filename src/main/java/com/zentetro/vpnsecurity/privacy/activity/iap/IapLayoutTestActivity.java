/*
 * Variant of the purchase screen that picks one of two test layouts from the launching intent's
 * 'mode' extra. It then applies the same VIP and non-VIP visibility rules as the general screen,
 * without feature icons or tall-screen padding.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.utils.UserState;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.utils.PromoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapLayoutTestActivity extends VipBuyGuideActivity {

    /**
     * 'test_1' selects the first test layout; any other value, a missing extra or a null intent
     * selects the second, since TextUtils.equals treats a null mode as unequal.
     */
    @Override
    protected int getLayoutResId() {
        Intent intent = getIntent();
        if (intent != null) {
            String testMode = intent.getStringExtra("mode");
            if (TextUtils.equals(testMode, "test_1")) {
                return R.layout.activity_iap_test1;
            }
        }
        return R.layout.activity_iap_test2;
    }

    @Override
    protected void refreshUi() {
        // Both test layouts must define this view and every inherited view used below, as
        // findViewById returns null for an id absent from the inflated layout.
        TextView tv_no_commitment = findViewById(R.id.noCommitmentTextView);
        if (UserState.isVip()) {
            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            tryVip.setVisibility(View.INVISIBLE);
            tv_no_commitment.setVisibility(View.INVISIBLE);

            layoutSubscription.setVisibility(View.VISIBLE);

            textViewSavePercent.setVisibility(View.INVISIBLE);
            introductoryTextView.setVisibility(View.GONE);

            // Relies on UserState.user being set whenever isVip() is true; the SKU, renewal flag
            // and expiry time all come from its VIP info.
            VipInfo vipInfo = UserState.user.getVipInfo();
            String productId = vipInfo.getSku();
            if (vipInfo.isAutoRenewing()) {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_on);
                textViewRenewTitle.setText(R.string.vip_text_renew_day);
            } else {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_off);
                textViewRenewTitle.setText(R.string.vip_text_expire_day);
            }

            // US locale keeps the month abbreviation in English whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            textViewRenewDay.setText(sdf.format(new Date(vipInfo.getExpireTime())));
            // Order decides the label: 'sub_1_month_trial' matches 'trial' first, 'sub_12_months'
            // gives the 12-month plan, 'monthly_plan' the 1-month plan, and an empty or unknown
            // SKU the trial label.
            if (TextUtils.isEmpty(productId) || productId.contains("trial")) {
                textViewVipPlan.setText(R.string.vip_text_free_vip_trial);
            } else if (productId.contains("12_months")) {
                textViewVipPlan.setText(R.string.vip_text_12_months_plan);
            } else if (productId.contains("1_month") || productId.contains("monthly")) {
                textViewVipPlan.setText(R.string.vip_text_1_month_plan);
            } else {
                textViewVipPlan.setText(R.string.vip_text_free_vip_trial);
            }
        } else {
            // Trial button and note appear only when the trial is enabled and no introductory
            // offer is flagged; in every other case both are GONE.
            if (PromoHelper.isTrialEnabled(context) && !hasIntroductoryOffer) {
                tryVip.setVisibility(View.VISIBLE);
                tv_no_commitment.setVisibility(View.VISIBLE);
            } else {
                tryVip.setVisibility(View.GONE);
                tv_no_commitment.setVisibility(View.GONE);
            }

            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);
            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }
}
