/*
 * Gives a fixed ad unit id string for each ad format. AdManager uses the interstitial and rewarded
 * ids when it sets up and loads its ads.
 */
package com.fennolor.art.studio.helper;

import android.content.Context;

public class AdUnitIds {
    private static final String BANNER = "banner";
    private static final String INTERSTITIAL = "interstitial";
    private static final String REWARDED = "rewarded";

    public static String getBannerAdUnitId(Context context) {
        return BANNER;
    }

    public static String getInterstitialAdUnitId(Context context) {
        return INTERSTITIAL;
    }

    public static String getRewardedAdUnitId(Context context) {
        return REWARDED;
    }
}
