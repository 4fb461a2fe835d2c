/*
 * Plain stand-in for the VPN SDK's banner ad agent (an ad service, not rebuilt here): it loads no
 * ad, so no ad reaches the host unless a test, playing the ad network, calls showBannerAd itself.
 */
package co.allconnected.lib.ad;

public class BannerAdAgent {
    private BannerAdHost host;

    public BannerAdAgent(BannerAdHost host) {
        this.host = host;
    }

    public void release() {
        host = null;
    }
}
