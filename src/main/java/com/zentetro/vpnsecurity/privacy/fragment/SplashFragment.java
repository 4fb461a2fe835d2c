/*
 * Shows the splash layout and, once startSplash is called, routes after 1.5 s on the main looper.
 * It goes to the VIP guide, finishing the host, when AppContext marks the guide pending, and
 * otherwise through SplashActivity.startMainActivity. One shared Runnable is posted and removed,
 * so a restart, a back press or a destroy each drop a waiting run.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.Thunder.vpn.free.vpn.proxy.R;
import com.zentetro.vpnsecurity.privacy.activity.SplashActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

/**
 * The splash view. Once started it waits a moment, then goes on to the VIP guide when that is
 * pending, else to the main screen.
 */
public class SplashFragment extends Fragment {
    private static final long SPLASH_MILLIS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable goOnTask = new Runnable() {
        @Override
        public void run() {
            goOn();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    public void startSplash(Context context) {
        // Removing first keeps at most one run queued, so a second call restarts the wait instead
        // of routing twice.
        handler.removeCallbacks(goOnTask);
        handler.postDelayed(goOnTask, SPLASH_MILLIS);
    }

    /** Back goes on at once. */
    public void onBackPressed() {
        handler.removeCallbacks(goOnTask);
        goOn();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(goOnTask);
        super.onDestroy();
    }

    private void goOn() {
        Activity activity = getActivity();
        // Skips routing when the fragment has no host or the host is already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (((AppContext) activity.getApplication()).isVipGuidePending()) {
            startActivity(new Intent(activity, VipGuideActivity.class));
            activity.finish();
        } else {
            ((SplashActivity) activity).startMainActivity();
        }
    }
}
