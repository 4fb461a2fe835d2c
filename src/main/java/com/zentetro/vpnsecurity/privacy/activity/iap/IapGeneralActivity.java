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

/**
 * Default purchase page. VIP users see their current plan and renewal state; everyone else sees
 * the plan choices.
 */
public class IapGeneralActivity extends VipBuyGuideActivity {
    @Override
    protected void bindViews() {
        super.bindViews();
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;
        // Push the indicator down on tall screens
        if (height / width >= 1.9f) {
            ImageView imgVipIndicator = findViewById(R.id.vipIndicatorImg);
            imgVipIndicator.setPadding(0, (int) (45 * getResources().getDisplayMetrics().density), 0, 0);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_iap_general;
    }

    @Override
    protected void refreshUi() {
        // setCompoundDrawables takes left, top, right, bottom. Right-to-left layouts therefore put
        // each icon in the third slot.
        boolean isRightToLeftLayout = getResources().getBoolean(R.bool.is_right_to_left);
        TextView tv_no_commitment = findViewById(R.id.noCommitmentTextView);
        if (UserState.isVip()) {
            Drawable doneNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
            // setCompoundDrawables does not size drawables itself, so bounds must be set first or
            // the icon gets no size.
            doneNoAd.setBounds(0, 0, doneNoAd.getIntrinsicWidth(), doneNoAd.getIntrinsicHeight());

            Drawable doneNoConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection_done);
            doneNoConnection.setBounds(0, 0, doneNoConnection.getIntrinsicWidth(), doneNoConnection.getIntrinsicHeight());

            Drawable doneNoWorld = context.getResources().getDrawable(R.drawable.ic_worldwide_location_done);
            doneNoWorld.setBounds(0, 0, doneNoWorld.getIntrinsicWidth(), doneNoWorld.getIntrinsicHeight());

            Drawable doneNoDevice = context.getResources().getDrawable(R.drawable.ic_devices_limitation_done);
            doneNoDevice.setBounds(0, 0, doneNoDevice.getIntrinsicWidth(), doneNoDevice.getIntrinsicHeight());

            if (isRightToLeftLayout) {
                textViewNoAd.setCompoundDrawables(null, null, doneNoAd, null);
                textViewFasterConnection.setCompoundDrawables(null, null, doneNoConnection, null);
                textViewWorldWide.setCompoundDrawables(null, null, doneNoWorld, null);
                textViewDeviceLimits.setCompoundDrawables(null, null, doneNoDevice, null);
            } else {
                textViewNoAd.setCompoundDrawables(doneNoAd, null, null, null);
                textViewFasterConnection.setCompoundDrawables(doneNoConnection, null, null, null);
                textViewWorldWide.setCompoundDrawables(doneNoWorld, null, null, null);
                textViewDeviceLimits.setCompoundDrawables(doneNoDevice, null, null, null);
            }

            // INVISIBLE rather than GONE keeps these views' space in the layout while the
            // subscription panel is shown.
            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            tryVip.setVisibility(View.INVISIBLE);
            tv_no_commitment.setVisibility(View.INVISIBLE);

            layoutSubscription.setVisibility(View.VISIBLE);

            textViewSavePercent.setVisibility(View.INVISIBLE);
            introductoryTextView.setVisibility(View.GONE);

            VipInfo user = UserState.user.getVipInfo();
            String productId = user.getSku();
            if (user.isAutoRenewing()) {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_on);
                textViewRenewTitle.setText(R.string.vip_text_renew_day);
            } else {
                textViewSubscriptionStatus.setText(R.string.vip_text_subscription_status_off);
                textViewRenewTitle.setText(R.string.vip_text_expire_day);
            }

            // The expire time is read as epoch milliseconds. Locale.US keeps the month
            // abbreviation in English whatever the device language. The pattern puts no space
            // after the comma.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            textViewRenewDay.setText(sdf.format(new Date(user.getExpireTime())));
            // The trial check must come first: "sub_1_month_trial" also contains "1_month" and
            // would otherwise show as the monthly plan. Empty ids and ids matching nothing also
            // show the trial text.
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
            // The trial button is hidden when trials are off or an introductory offer exists. The
            // no-commitment note is shown or hidden together with the button.
            if (!PromoHelper.isTrialEnabled(context) || hasIntroductoryOffer) {
                tryVip.setVisibility(View.GONE);
                tv_no_commitment.setVisibility(View.GONE);
            } else {
                tryVip.setVisibility(View.VISIBLE);
                tv_no_commitment.setVisibility(View.VISIBLE);
            }

            Drawable imgNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad);
            imgNoAd.setBounds(0, 0, imgNoAd.getIntrinsicWidth(), imgNoAd.getIntrinsicHeight());

            Drawable imgNoConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection);
            imgNoConnection.setBounds(0, 0, imgNoConnection.getIntrinsicWidth(), imgNoConnection.getIntrinsicHeight());

            Drawable imgNoWorld = context.getResources().getDrawable(R.drawable.ic_worldwide_location);
            imgNoWorld.setBounds(0, 0, imgNoWorld.getIntrinsicWidth(), imgNoWorld.getIntrinsicHeight());

            Drawable imgNoDevice = context.getResources().getDrawable(R.drawable.ic_devices_limitation);
            imgNoDevice.setBounds(0, 0, imgNoDevice.getIntrinsicWidth(), imgNoDevice.getIntrinsicHeight());

            if (isRightToLeftLayout) {
                textViewNoAd.setCompoundDrawables(null, null, imgNoAd, null);
                textViewFasterConnection.setCompoundDrawables(null, null, imgNoConnection, null);
                textViewWorldWide.setCompoundDrawables(null, null, imgNoWorld, null);
                textViewDeviceLimits.setCompoundDrawables(null, null, imgNoDevice, null);
            } else {
                textViewNoAd.setCompoundDrawables(imgNoAd, null, null, null);
                textViewFasterConnection.setCompoundDrawables(imgNoConnection, null, null, null);
                textViewWorldWide.setCompoundDrawables(imgNoWorld, null, null, null);
                textViewDeviceLimits.setCompoundDrawables(imgNoDevice, null, null, null);
            }

            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);
            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }
}
