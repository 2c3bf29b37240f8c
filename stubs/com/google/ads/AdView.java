/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdView (GoogleAdMobAdsSdk jar, not on Maven
 * Central). A plain view of the banner's size that shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    /**
     * adUnitId is ignored here; AdMob's AdView requests ads for that unit.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.getWidth() * density));
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    /** Takes an ad request; no ad is fetched or shown. */
    public void loadAd(AdRequest request) {
    }
}
