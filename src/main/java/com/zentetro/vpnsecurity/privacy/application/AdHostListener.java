package com.zentetro.vpnsecurity.privacy.application;

/**
 * Told by AppContext, on the main thread, when initialization has ended and the splash may run.
 */
public interface AdHostListener {
    void onSplashReady();
}
