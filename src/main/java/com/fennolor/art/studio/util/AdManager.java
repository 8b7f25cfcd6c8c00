/*
 * Creates one shared manager on the application context, which starts loading a rewarded video and
 * an interstitial straight away. Screens register RewardedVideoAdListener objects with addListener
 * and remove them with removeListener. The rewarded ad reports only to this manager, which
 * forwards each event to every listener in the order they were registered. isRewardReady reports
 * whether the video has loaded.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's rewarded video and an interstitial, and passes every reward callback on to each
 * registered listener.
 */
public class AdManager implements RewardedVideoAdListener {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdManager instance;
    private final Context context;
    private final RewardedVideoAd rewardAd;
    private final InterstitialAd interstitialAd;
    private final List<RewardedVideoAdListener> listeners = new ArrayList<>();

    private AdManager(Context context) {
        this.context = context;
        rewardAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardAd.setRewardedVideoAdListener(this);
        rewardAd.loadAd(AdUnitIds.getRewardedAdUnitId(context), new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdUnitIds.getInterstitialAdUnitId(context));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an activity;
            // the contexts passed to later calls are ignored.
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(RewardedVideoAdListener listener) {
        // Adding a listener twice makes it receive each event twice, and removeListener drops only
        // one occurrence.
        listeners.add(listener);
    }

    public void removeListener(RewardedVideoAdListener listener) {
        listeners.remove(listener);
    }

    public RewardedVideoAd getRewardAd() {
        return rewardAd;
    }

    public boolean isRewardReady() {
        return rewardAd.isLoaded();
    }

    public void showRewardAd() {
        rewardAd.show();
    }

    /**
     * Shows the interstitial unless ads are removed, and loads the next one.
     */
    public void showInterstitial() {
        if (!AdRemovalChecker.isAdRemoved(context)) {
            InterstitialAdHelper.showAd(null, interstitialAd, context, "ADMANAGER");
            // A request for the next ad goes out right after the show. When no ad was loaded,
            // nothing is shown but the request is still made.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoAdLoaded();
    }

    @Override
    public void onRewardedVideoAdOpened() {
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoAdOpened();
    }

    @Override
    public void onRewardedVideoStarted() {
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoStarted();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoAdClosed();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewarded(rewardItem);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoAdLeftApplication();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The error code is passed on unchanged.
        for (RewardedVideoAdListener l : new ArrayList<>(listeners)) l.onRewardedVideoAdFailedToLoad(errorCode);
    }
}
