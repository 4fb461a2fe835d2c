package com.zentetro.vpnsecurity.privacy.activity;

import android.os.Bundle;

import com.Thunder.vpn.free.vpn.proxy.R;

/**
 * A plain screen that shows its title.
 */
public class VpnMainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }
}
