/*
 * Stand-in for the AMoAd SDK's jp.co.cyberagent.amoadview.AMoAdView (a proprietary jar). A plain
 * view that shows no ad; it keeps the site id and refresh interval and counts the requests.
 */
package jp.co.cyberagent.amoadview;

import android.content.Context;
import android.widget.FrameLayout;

public class AMoAdView extends FrameLayout {

    private String mSid;
    private int mInterval;
    private int mRequestCount;

    public AMoAdView(Context context) {
        super(context);
    }

    /** Refresh interval in milliseconds. */
    public void setInterval(int interval) {
        mInterval = interval;
    }

    public void setSid(String sid) {
        mSid = sid;
    }

    /** Takes an ad request; no ad is fetched or shown. */
    public void requestFreshAd() {
        mRequestCount++;
    }

    public int getRequestCount() {
        return mRequestCount;
    }
}
