/*
 * Plain stand-in for the VPN SDK's AdMob banner ad (an ad service, not rebuilt here): the app's
 * banner layout with no ad in it.
 */
package co.allconnected.lib.ad.admob;

import android.view.View;
import android.view.ViewGroup;

import co.allconnected.lib.ad.base.BaseAd;

public class AdmobBannerAd extends BaseAd {
    private View admobBannerView;

    public void attachAdmobBanner(ViewGroup container, int layout, ViewGroup.LayoutParams lp) {
        admobBannerView = inflateInto(container, layout, lp);
    }

    public View getAdmobBannerView() {
        return admobBannerView;
    }
}
