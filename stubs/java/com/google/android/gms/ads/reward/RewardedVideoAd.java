/*
 * Stand-in for Google Mobile Ads' rewarded video: it never loads, so it is never ready.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false here, unlike a real rewarded video once it has loaded.
        return false;
    }

    public void show() {
    }
}
