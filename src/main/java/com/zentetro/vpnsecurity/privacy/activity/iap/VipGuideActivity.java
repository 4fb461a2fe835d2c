/*
 * Presents a guide screen offering a free one-month trial subscription, and returns to the main
 * VPN screen on close, back, billing-dialog dismissal or once the user turns out to be VIP. If
 * user info is not loaded in onCreate, a receiver listens for the server step broadcast. A trial
 * tap in that state shows a progress dialog and forces a user refresh, and the receiver retries
 * the tap for a non-VIP user when the refresh step arrives. tryVipFree and StepReceiver share the
 * pending flag, the progress dialog and the receiver, and onDestroy unregisters the receiver and
 * detaches the billing listener.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.utils.ServerActions;
import co.allconnected.lib.utils.UserState;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.utils.AutoStartPrefs;
import com.zentetro.vpnsecurity.privacy.utils.EventTracker;

public class VipGuideActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    private BillingAgent billing;
    private StepReceiver receiver;
    /**
     * Set by a trial tap made before user info exists; StepReceiver consumes and clears it on the
     * refresh step.
     */
    private boolean pendingVipFree = false;
    /**
     * StepReceiver dismisses this dialog and uses its showing state to decide whether a pending
     * tap is retried.
     */
    private AlertDialog dialog;

    private void showProcessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back may cancel the dialog but a touch outside may not; after a cancel the receiver
        // finds no showing dialog, so no retry runs and pendingVipFree stays set.
        builder.setCancelable(true);
        builder.setView(R.layout.layout_billing_process);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void closePage(View view) {
        // Disabling the view stops a second tap from starting the main screen again before finish
        // takes effect.
        view.setClickable(false);
        startActivity(new Intent(this, VpnMainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, VpnMainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppContext) getApplication()).setVipGuidePending(false);

        // Records that the guide was shown as soon as it is created, before the user does
        // anything.
        AutoStartPrefs.markVipGuideShown(this);

        EventTracker.logSimpleEvent(this, "vip_guide_show_a");
        setContentView(R.layout.activity_vip_guide_a);

        // Without user info yet, wait for the refresh broadcast before billing
        if (UserState.user == null) {
            receiver = new StepReceiver();
            // tryVipFree unregisters this receiver once billing starts; onDestroy unregisters it
            // in every other case.
            registerReceiver(receiver, new IntentFilter(ServerActions.getStepAction(this)));
        } else {
            billing = BillingAgent.getInstance(this);
        }
    }


    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // billing stays null when user info was missing at creation and neither a tap nor a
        // refresh step followed.
        if (billing != null) {
            billing.setOnDismissListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            startActivity(new Intent(this, VpnMainActivity.class));
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Called from the layout button and from StepReceiver with a null view, which is never used.
     * Without user info it defers: flags the tap, shows progress and forces a refresh. Otherwise
     * it launches the fixed trial SKU as a subscription.
     */
    public void tryVipFree(View view) {
        if (UserState.user == null) {
            pendingVipFree = true;
            showProcessDialog();
            VpnAgent.getInstance(this).refreshUserInfo(true);
        } else {
            if (billing == null) {
                billing = BillingAgent.getInstance(this);
            }
            billing.setOnDismissListener(this);
            EventTracker.logSimpleEvent(VipGuideActivity.this, "vip_guide_click_a");
            billing.setEntrance("guide_a");
            billing.launchBillingFlow("sub_1_month_trial", "subs");
            // Once the receiver is dropped, a later VIP change no longer closes this screen
            // through it; the billing dismiss listener finishes it instead.
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }


    private class StepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh-user-info step is handled; other steps sent on the same action are
            // ignored.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (billing == null) {
                    billing = BillingAgent.getInstance(VipGuideActivity.this);
                }

                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                        dialog = null;
                        // Retry runs only for a tap made while waiting and only if the refreshed
                        // user is not VIP; with user info now set, tryVipFree goes straight to
                        // billing.
                        if (pendingVipFree && !UserState.isVip()) {
                            tryVipFree(null);
                        }
                        pendingVipFree = false;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // A VIP user leaves for the main screen here even when no trial tap was pending.
                if (UserState.isVip()) {
                    startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
                    finish();
                }
            }
        }
    }
}
