/*
 * Groups static helpers: logging a named event with string values through the SDK's StatAgent,
 * checking whether a package is installed, and building a plain-text share intent whose text is
 * the store page link for this app's package.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import co.allconnected.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events, which go to the VPN SDK's StatAgent, and the app's share helpers.
 */
public class EventTracker {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; an unknown package throws NameNotFoundException,
            // which is read as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A plain-text share of this app's store link. */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return intent;
    }

    public static void logSimpleEvent(Context context, String name) {
        // Passes an empty map, not null, so the event goes out with no values.
        logEvent(context, name, new HashMap<String, String>());
    }

    public static void logEvent(Context context, String name, Map<String, String> values) {
        StatAgent.logEvent(context, name, values);
    }
}
