/*
 * Stand-in for the VPN SDK's subscription record (the SDK is the maker's and is not served). A user
 * who never bought has one with no sku and an expire time of 0.
 */
package co.allconnected.lib.model;

public class VipInfo {
    private final String sku;
    private final boolean autoRenewing;
    /** Epoch milliseconds. */
    private final long expireTime;

    public VipInfo(String sku, boolean autoRenewing, long expireTime) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
        this.expireTime = expireTime;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
