package com.zentetro.vpnsecurity.privacy.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.utils.UserState;

import com.zentetro.vpnsecurity.privacy.utils.AutoStartPrefs;

/**
 * The application. It initializes the VPN SDK off the main thread and then tells the splash, on
 * the main thread, that it may run.
 */
public class AppContext extends Application {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initializing = true;
    private boolean coldStart = true;
    private boolean vipGuidePending;
    private AdHostListener adHostListener;

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteConfig.init(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the agent's saved settings, then the user's info, which lands on the main
                // thread before onInitialized runs.
                VpnAgent.getInstance(AppContext.this).refreshUserInfo(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInitialized();
                    }
                });
            }
        }).start();
    }

    private void onInitialized() {
        initializing = false;
        setVipGuidePending(!UserState.isVip() && !AutoStartPrefs.isVipGuideShown(this));
        if (adHostListener != null) {
            AdHostListener listener = adHostListener;
            adHostListener = null;
            listener.onSplashReady();
        }
    }

    public boolean isInitializing() {
        return initializing;
    }

    /** Told once initialization ends. */
    public void setAdHostListener(AdHostListener listener) {
        adHostListener = listener;
    }

    public void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    public boolean isVipGuidePending() {
        return vipGuidePending;
    }

    public void setVipGuidePending(boolean vipGuidePending) {
        this.vipGuidePending = vipGuidePending;
    }
}
