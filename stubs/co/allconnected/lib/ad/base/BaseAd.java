/*
 * Plain stand-in for the VPN SDK's ad base class (an ad service, not rebuilt here).
 */
package co.allconnected.lib.ad.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAd {
    /** Inflates the app's ad layout into container with lp, as the ad's view. */
    protected static View inflateInto(ViewGroup container, int layout, ViewGroup.LayoutParams lp) {
        View view = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
        container.addView(view, lp);
        return view;
    }
}
