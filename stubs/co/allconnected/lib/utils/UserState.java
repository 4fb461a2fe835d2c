/*
 * Stand-in for the VPN SDK's user state (the SDK is the maker's and is not served). The user is
 * null until VpnAgent.refreshUserInfo has loaded the device's user. The stand-in never makes a user
 * VIP; only a test's own assignment of user can.
 */
package co.allconnected.lib.utils;

import co.allconnected.lib.model.VpnUser;

public class UserState {
    public static VpnUser user;

    /** A known user whose VIP has not expired. */
    public static boolean isVip() {
        VpnUser current = user;
        return current != null && current.getVipInfo().getExpireTime() > System.currentTimeMillis();
    }
}
