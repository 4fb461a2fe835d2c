/*
 * Plain stand-in for the VPN SDK's Facebook native ad (an ad service, not rebuilt here): an empty
 * view in place of the ad.
 */
package co.allconnected.lib.ad.facebook;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.allconnected.lib.ad.base.BaseAd;

public class FbNativeAd extends BaseAd {
    private final ViewGroup nativeView;

    public FbNativeAd(Context context) {
        nativeView = new FrameLayout(context);
    }

    public ViewGroup getNativeView() {
        return nativeView;
    }
}
