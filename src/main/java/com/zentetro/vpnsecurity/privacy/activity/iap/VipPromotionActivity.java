/*
 * Opens a screen titled with the promotion string and nothing more; the up arrow finishes it
 * through BaseActivity's menu handling.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.os.Bundle;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;

/**
 * A plain screen that shows its title.
 */
public class VipPromotionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.promotion);
    }
}
