/*
 * Stand-in for the VPN SDK's VPN service (the SDK is the maker's and is not served): only its saved
 * notification setting. No tunnel is run.
 */
package co.allconnected.lib;

import android.content.Context;

public class ACVpnService {
    private static final String PREFS = "vpn_service.prefs";
    private static final String KEY_NOTIFICATION = "notification_enabled";

    public static boolean isNotificationEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
    }
}
