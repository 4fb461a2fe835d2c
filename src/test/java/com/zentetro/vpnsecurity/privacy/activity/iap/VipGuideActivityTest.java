/*
 * Checks VipGuideActivity's try button, close and back: each path that ends must start
 * VpnMainActivity and finish the guide. Setting UserState.user to null before opening makes the
 * try button first wait for the user behind a process dialog, while the known-user case goes
 * straight to the billing dialog for the trial. open() stores the built page in guide, which
 * assertWentToMain() then checks, so open() must run first.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static com.zentetro.vpnsecurity.privacy.TestSupport.events;
import static com.zentetro.vpnsecurity.privacy.TestSupport.idle;
import static com.zentetro.vpnsecurity.privacy.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.utils.UserState;

import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VipGuideActivityTest {
    private VipGuideActivity guide;

    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    private void open() {
        guide = Robolectric.buildActivity(VipGuideActivity.class).setup().get();
    }

    private void assertWentToMain() {
        assertEquals(VpnMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void tryButtonOfAKnownUserBuysTheTrialAndEndsOnTheMainScreen() {
        open();
        guide.tryVipFree(new View(guide));
        Dialog billingDialog = ShadowDialog.getLatestDialog();
        assertTrue(billingDialog.isShowing());
        idle();
        assertFalse(billingDialog.isShowing());
        // The trial purchase logs source "guide_a" and the trial product, and the guide then goes
        // on to the main screen.
        assertTrue(events().contains("vip_buy_result {result=1, source=guide_a, sku=sub_1_month_trial}"));
        assertWentToMain();
    }

    @Test
    public void tryButtonOfAnUnknownUserWaitsForTheUserThenBuys() {
        UserState.user = null;
        open();
        guide.tryVipFree(new View(guide));
        Dialog processDialog = ShadowDialog.getLatestDialog();
        assertTrue(processDialog.isShowing());
        idle();
        assertFalse(processDialog.isShowing());
        // Once the user is loaded, the pending click is carried out and logged before the
        // purchase.
        assertTrue(events().contains("vip_guide_click_a {}"));
        assertWentToMain();
    }

    @Test
    public void aVipUserFoundWhileWaitingGoesToTheMainScreenWithoutBuying() {
        UserState.user = null;
        open();
        guide.tryVipFree(new View(guide));
        // Setting a VIP user before idle() ends the wait on a user who already has VIP, so no
        // click is logged and no purchase runs.
        UserState.user = new VpnUser(new VipInfo("sub_12_months", true, System.currentTimeMillis() + 86_400_000L));
        idle();
        assertFalse(events().contains("vip_guide_click_a {}"));
        assertWentToMain();
    }

    @Test
    public void cancellingTheProcessDialogDropsThePendingClick() {
        UserState.user = null;
        open();
        guide.tryVipFree(new View(guide));
        // Cancelling drops the pending click: nothing is logged or started and the guide stays
        // open.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(events().contains("vip_guide_click_a {}"));
        assertNull(nextStarted());
        assertFalse(guide.isFinishing());
    }

    @Test
    public void closeAndBackOpenTheMainScreen() {
        open();
        guide.closePage(new View(guide));
        assertWentToMain();
        // A fresh guide is opened because the first one has already finished.
        open();
        guide.onBackPressed();
        assertWentToMain();
    }
}
