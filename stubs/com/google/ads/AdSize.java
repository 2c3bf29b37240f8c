/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdSize (GoogleAdMobAdsSdk jar, not on Maven
 * Central). Holds the banner size the app asks for.
 */
package com.google.ads;

public class AdSize {

    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
