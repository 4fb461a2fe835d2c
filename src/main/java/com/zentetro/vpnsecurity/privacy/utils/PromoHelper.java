package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;

import co.allconnected.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

/**
 * Promotion switches from the remote config, and which promotions were shown.
 */
public class PromoHelper {
    private static final String PREFS = "promo.prefs";

    public static void markShown(Context context, String name) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(name, true).apply();
    }

    /** The "enabled" flag of the remote config "trial_config"; on when unset. */
    public static boolean isTrialEnabled(Context context) {
        JSONObject config = RemoteConfig.getJsonConfig("trial_config");
        return config == null || config.optBoolean("enabled", true);
    }
}
