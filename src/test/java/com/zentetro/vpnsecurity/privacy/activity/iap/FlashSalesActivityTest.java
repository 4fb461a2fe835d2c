/*
 * Checks FlashSalesActivity, which reads its texts and product id from intent extras, logs a show
 * event and closes on purchase or dismiss. open() builds the intent with all six extras or all but
 * one, and flashSalesMarked() reads the flag the page writes to "promo.prefs" once a purchase
 * attempt completes. Logged events are compared as "name {params}" strings from
 * TestSupport.events().
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.events;
import static com.zentetro.vpnsecurity.privacy.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashSalesActivityTest {
    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    /**
     * Every extra except the one named by missing is filled: "product_id" gets "sub_flash" and
     * each other extra its own name plus " text"; a null missing leaves none out.
     */
    private static FlashSalesActivity open(String missing) {
        Intent intent = new Intent(app(), FlashSalesActivity.class).putExtra("entrance", "push");
        for (String extra : new String[]{"title", "description", "product_id", "action_text", "dismiss_text", "announcement"}) {
            if (!extra.equals(missing)) {
                intent.putExtra(extra, extra.equals("product_id") ? "sub_flash" : extra + " text");
            }
        }
        return Robolectric.buildActivity(FlashSalesActivity.class, intent).setup().get();
    }

    private static boolean flashSalesMarked() {
        return app().getSharedPreferences("promo.prefs", Context.MODE_PRIVATE).getBoolean("flash_sales", false);
    }

    @Test
    public void allExtrasShowTheirTextsAndLogTheShow() {
        FlashSalesActivity page = open(null);
        assertEquals("title text", ((TextView) page.findViewById(R.id.flashSalesTitle)).getText().toString());
        assertEquals("announcement text", ((TextView) page.findViewById(R.id.announcement)).getText().toString());
        assertTrue(events().contains("vip_buy_guide_show {entrance=push}"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMissingExtraClosesThePageBeforeTheShowIsLogged() {
        assertTrue(open("dismiss_text").isFinishing());
        // The page finishes during setup, before the show event would have been logged.
        assertFalse(events().contains("vip_buy_guide_show {entrance=push}"));
    }

    @Test
    public void goPremiumBuysAndClosesWhenTheBillingDialogGoes() {
        FlashSalesActivity page = open(null);
        page.findViewById(R.id.goPremium).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag is still unset while the billing dialog shows; it is written only once idle()
        // lets the purchase flow finish.
        assertFalse(flashSalesMarked());
        idle();
        assertTrue(flashSalesMarked());
        assertTrue(page.isFinishing());
        assertTrue(events().contains("vip_buy_result {result=1, source=push, sku=sub_flash}"));
    }

    @Test
    public void dismissClosesWithoutMarkingTheSaleShown() {
        FlashSalesActivity page = open(null);
        page.findViewById(R.id.dismiss).performClick();
        assertTrue(page.isFinishing());
        // Dismissing closes the page but leaves "flash_sales" false, so only the purchase path
        // marks the sale.
        assertFalse(flashSalesMarked());
    }
}
