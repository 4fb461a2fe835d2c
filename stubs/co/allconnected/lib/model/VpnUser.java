/*
 * Stand-in for the VPN SDK's user (the SDK is the maker's and is not served).
 */
package co.allconnected.lib.model;

public class VpnUser {
    private final VipInfo vipInfo;

    public VpnUser(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    /** Never null. */
    public VipInfo getVipInfo() {
        return vipInfo;
    }
}
