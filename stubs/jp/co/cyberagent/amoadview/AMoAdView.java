/*
 * Stand-in for the AMoAd SDK's jp.co.cyberagent.amoadview.AMoAdView (a proprietary jar). A plain
 * view that shows no ad.
 */
package jp.co.cyberagent.amoadview;

import android.content.Context;
import android.widget.FrameLayout;

public class AMoAdView extends FrameLayout {

    public AMoAdView(Context context) {
        super(context);
    }

    /** Refresh interval in milliseconds. */
    public void setInterval(int interval) {
    }

    /**
     * Ignores the sid, which the AMoAd SDK uses to request ads.
     */
    public void setSid(String sid) {
    }

    /** Takes an ad request; no ad is fetched or shown. */
    public void requestFreshAd() {
    }
}
