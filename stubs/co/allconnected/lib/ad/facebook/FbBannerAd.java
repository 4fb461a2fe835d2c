/*
 * Plain stand-in for the VPN SDK's Facebook banner ad (an ad service, not rebuilt here): the app's
 * banner layout with no ad in it.
 */
package co.allconnected.lib.ad.facebook;

import android.view.View;
import android.view.ViewGroup;

import co.allconnected.lib.ad.base.BaseAd;

public class FbBannerAd extends BaseAd {
    private View bannerView;

    public void attachBanner(ViewGroup container, int layout, ViewGroup.LayoutParams lp) {
        bannerView = inflateInto(container, layout, lp);
    }

    public View getBannerView() {
        return bannerView;
    }
}
