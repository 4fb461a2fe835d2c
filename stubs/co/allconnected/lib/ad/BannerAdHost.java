/*
 * Stand-in for the VPN SDK's ad host interface (the SDK's ads are an ad service that is not rebuilt
 * here): a screen that can place banner ads.
 */
package co.allconnected.lib.ad;

import co.allconnected.lib.ad.base.BaseAd;

public interface BannerAdHost {
    /** Places ad, whose priority is lower when it is more wanted; false when it is refused. */
    boolean showBannerAd(BaseAd ad, int priority);

    String getPlacement();

    boolean isAdAllowed(String packageName);

    void onAdClosed();
}
