/*
 * Hosts SplashFragment and starts its splash once the application is ready. If AppContext is still
 * initializing, this activity registers as its AdHostListener and waits for onSplashReady, which
 * posts message 1000 to the handler; otherwise the fragment is started at once. A back press goes
 * to the visible fragment, or else opens VpnMainActivity before the normal back handling.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.application.AdHostListener;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.fragment.SplashFragment;

public class SplashActivity extends BaseActivity implements AdHostListener {

    private SplashFragment splashFragment;
    private Context context;

    /**
     * Built during activity construction on the main thread, so handleMessage runs there whichever
     * thread calls onSplashReady.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                notifySplashFragment();
            }
        }
    };

    private void notifySplashFragment() {
        // splashFragment is null when the layout's fragment is not a SplashFragment, and then
        // nothing starts.
        if (splashFragment != null) {
            splashFragment.startSplash(context);
        }
    }

    @Override
    public void onSplashReady() {
        handler.sendEmptyMessage(1000);
    }

    @Override
    public void onBackPressed() {
        if (splashFragment != null && splashFragment.isVisible()) {
            splashFragment.onBackPressed();
        } else {
            startActivity(new Intent(context, VpnMainActivity.class));
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_splash);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.splashFragment);
        if (fragment instanceof SplashFragment) {
            splashFragment = (SplashFragment) fragment;
        }

        if (((AppContext) getApplication()).isInitializing()) {
            ((AppContext) getApplication()).setAdHostListener(this);
        } else {
            notifySplashFragment();
        }

        ((AppContext) getApplication()).setColdStart(false);
        // A ready message already queued is removed and handled now, so the fragment starts
        // immediately instead of on a later pass of the message loop.
        if (handler.hasMessages(1000)) {
            handler.removeMessages(1000);
            notifySplashFragment();
        }
    }

    public void startMainActivity() {
        startActivity(new Intent(context, VpnMainActivity.class));
        // Finishing removes the splash, so going back from the main screen does not return here.
        finish();
    }
}
