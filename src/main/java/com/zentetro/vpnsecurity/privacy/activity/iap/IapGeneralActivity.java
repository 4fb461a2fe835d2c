/*
 * Renders the general purchase screen on top of VipBuyGuideActivity, using the inherited view
 * fields, context and hasIntroductoryOffer flag. refreshUi switches between two states. For a VIP
 * user it hides the plan choices and the trial offer, then fills a subscription panel with status,
 * renewal or expiry date and plan name, and uses the 'done' feature icons. Otherwise it shows both
 * plan layouts with plain feature icons and decides whether the free-trial button appears. Feature
 * icons go on the right in right-to-left layouts and on the left otherwise, and tall screens get
 * extra top padding on the VIP indicator.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.utils.UserState;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.utils.PromoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapGeneralActivity extends VipBuyGuideActivity {
    @Override
    protected void bindViews() {
        super.bindViews();
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;
        // Push the indicator down on tall screens
        if (height / width >= 1.9f) {
            ImageView imgVipIndicator = findViewById(R.id.vipIndicatorImg);
            // Converts 45dp to pixels with the display density, e.g. 45 × 3.0 = 135 px on a
            // density-3 screen; left, right and bottom padding are set to zero.
            imgVipIndicator.setPadding(0, (int) (45 * getResources().getDisplayMetrics().density), 0, 0);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_iap_general;
    }

    @Override
    protected void refreshUi() {
        // Placement follows a boolean resource rather than the view's layout direction, so it
        // changes with whatever resource qualifiers define for the current locale.
        boolean isRightToLeftLayout = getResources().getBoolean(R.bool.is_right_to_left);
        TextView tv_no_commitment = findViewById(R.id.noCommitmentTextView);
        if (UserState.isVip()) {
            // setCompoundDrawables draws only within bounds already set on each drawable, so every
            // icon is given its intrinsic size before it is attached.
            Drawable doneNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
            doneNoAd.setBounds(0, 0, doneNoAd.getIntrinsicWidth(), doneNoAd.getIntrinsicHeight());

            Drawable doneFasterConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection_done);
            doneFasterConnection.setBounds(0, 0, doneFasterConnection.getIntrinsicWidth(), doneFasterConnection.getIntrinsicHeight());

            Drawable doneWorldWide = context.getResources().getDrawable(R.drawable.ic_worldwide_location_done);
            doneWorldWide.setBounds(0, 0, doneWorldWide.getIntrinsicWidth(), doneWorldWide.getIntrinsicHeight());

            Drawable doneDeviceLimits = context.getResources().getDrawable(R.drawable.ic_devices_limitation_done);
            doneDeviceLimits.setBounds(0, 0, doneDeviceLimits.getIntrinsicWidth(), doneDeviceLimits.getIntrinsicHeight());

            // Right-to-left puts each icon in the right slot, otherwise in the left; the top and
            // bottom slots stay empty.
            if (isRightToLeftLayout) {
                textViewNoAd.setCompoundDrawables(null, null, doneNoAd, null);
                textViewFasterConnection.setCompoundDrawables(null, null, doneFasterConnection, null);
                textViewWorldWide.setCompoundDrawables(null, null, doneWorldWide, null);
                textViewDeviceLimits.setCompoundDrawables(null, null, doneDeviceLimits, null);
            } else {
                textViewNoAd.setCompoundDrawables(doneNoAd, null, null, null);
                textViewFasterConnection.setCompoundDrawables(doneFasterConnection, null, null, null);
                textViewWorldWide.setCompoundDrawables(doneWorldWide, null, null, null);
                textViewDeviceLimits.setCompoundDrawables(doneDeviceLimits, null, null, null);
            }

            // INVISIBLE keeps the space of the hidden plan and trial views, while the introductory
            // text below uses GONE and gives up its space.
            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            tryVip.setVisibility(View.INVISIBLE);
            tv_no_commitment.setVisibility(View.INVISIBLE);

            layoutSubscription.setVisibility(View.VISIBLE);

            textViewSavePercent.setVisibility(View.INVISIBLE);
            introductoryTextView.setVisibility(View.GONE);

            // Relies on UserState.user being set whenever isVip() is true; its VIP info supplies
            // the SKU, the renewal flag and the expiry time.
            VipInfo vipInfo = UserState.user.getVipInfo();
            String productId = vipInfo.getSku();
            // Auto-renewing shows the status as on with a renew-day title; otherwise off with an
            // expire-day title, while the same expiry timestamp fills the date field in both
            // cases.
            if (vipInfo.isAutoRenewing()) {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_on);
                textViewRenewTitle.setText(R.string.vip_text_renew_day);
            } else {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_off);
                textViewRenewTitle.setText(R.string.vip_text_expire_day);
            }

            // US locale keeps the month abbreviation in English whatever the device language, and
            // the pattern puts no space after the comma before the year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            textViewRenewDay.setText(sdf.format(new Date(vipInfo.getExpireTime())));
            // Checks run in this order: an id like 'sub_1_month_trial' matches 'trial' first and
            // gets the trial label despite containing '1_month', 'sub_12_months' gets the 12-month
            // plan, and an empty or unrecognized SKU also falls back to the trial label.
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
            // Trial button and no-commitment note are hidden when the trial is disabled or an
            // introductory offer exists; both appear only when the trial is enabled and no
            // introductory offer is flagged.
            if (!PromoHelper.isTrialEnabled(context) || hasIntroductoryOffer) {
                tryVip.setVisibility(View.GONE);
                tv_no_commitment.setVisibility(View.GONE);
            } else {
                tryVip.setVisibility(View.VISIBLE);
                tv_no_commitment.setVisibility(View.VISIBLE);
            }

            Drawable imgNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad);
            imgNoAd.setBounds(0, 0, imgNoAd.getIntrinsicWidth(), imgNoAd.getIntrinsicHeight());

            Drawable imgFasterConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection);
            imgFasterConnection.setBounds(0, 0, imgFasterConnection.getIntrinsicWidth(), imgFasterConnection.getIntrinsicHeight());

            Drawable imgWorldWide = context.getResources().getDrawable(R.drawable.ic_worldwide_location);
            imgWorldWide.setBounds(0, 0, imgWorldWide.getIntrinsicWidth(), imgWorldWide.getIntrinsicHeight());

            Drawable imgDeviceLimits = context.getResources().getDrawable(R.drawable.ic_devices_limitation);
            imgDeviceLimits.setBounds(0, 0, imgDeviceLimits.getIntrinsicWidth(), imgDeviceLimits.getIntrinsicHeight());

            if (isRightToLeftLayout) {
                textViewNoAd.setCompoundDrawables(null, null, imgNoAd, null);
                textViewFasterConnection.setCompoundDrawables(null, null, imgFasterConnection, null);
                textViewWorldWide.setCompoundDrawables(null, null, imgWorldWide, null);
                textViewDeviceLimits.setCompoundDrawables(null, null, imgDeviceLimits, null);
            } else {
                textViewNoAd.setCompoundDrawables(imgNoAd, null, null, null);
                textViewFasterConnection.setCompoundDrawables(imgFasterConnection, null, null, null);
                textViewWorldWide.setCompoundDrawables(imgWorldWide, null, null, null);
                textViewDeviceLimits.setCompoundDrawables(imgDeviceLimits, null, null, null);
            }

            // Non-VIP state brings back the two plan layouts and hides the subscription panel; the
            // save-percent and introductory views hidden in the VIP branch are left as they are
            // here.
            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);
            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }
}
