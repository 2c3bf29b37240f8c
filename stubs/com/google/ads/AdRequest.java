/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdRequest (GoogleAdMobAdsSdk jar, not on
 * Maven Central). A request for one ad; it carries no targeting.
 */
package com.google.ads;

public class AdRequest {

    public AdRequest() {
    }
}
