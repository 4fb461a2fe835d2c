/*
 * Keeps two boolean start-up flags in a private prefs file, each reading false until it is
 * written. Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a write sees the new value.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved start-up choices: connect when the app starts, and whether the VIP guide was shown.
 */
public class AutoStartPrefs {
    private static final String PREFS = "auto_start.prefs";
    private static final String KEY_CONNECT_ON_START = "connect_on_start";
    private static final String KEY_VIP_GUIDE_SHOWN = "vip_guide_shown";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isConnectOnStart(Context context) {
        return prefs(context).getBoolean(KEY_CONNECT_ON_START, false);
    }

    public static void setConnectOnStart(Context context, boolean connectOnStart) {
        prefs(context).edit().putBoolean(KEY_CONNECT_ON_START, connectOnStart).apply();
    }

    public static boolean isVipGuideShown(Context context) {
        return prefs(context).getBoolean(KEY_VIP_GUIDE_SHOWN, false);
    }

    /**
     * Only ever sets true; no method here clears the flag.
     */
    public static void markVipGuideShown(Context context) {
        prefs(context).edit().putBoolean(KEY_VIP_GUIDE_SHOWN, true).apply();
    }
}
