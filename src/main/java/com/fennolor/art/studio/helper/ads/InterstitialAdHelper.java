/*
 * Lets callers go on with their flow once an interstitial closes, whether or not one was shown.
 * Also sends an image with text to a single share target.
 */
package com.fennolor.art.studio.helper.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import cas2.snowfall.photo.frames2018.R;

public class InterstitialAdHelper {

    public interface AdCallback {
        void onAdClosed();
    }

    /**
     * Shows the interstitial when it is loaded and runs the callback once it closes. With no ad
     * loaded the callback runs at once. The callback may be null; tag names the placement.
     */
    public static void showAd(final AdCallback callback, InterstitialAd ad, Context context, String tag) {
        if (ad != null && ad.isLoaded()) {
            // setAdListener replaces any listener set earlier, so only the latest caller's
            // callback runs when this ad closes.
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }
            });
            ad.show();
        } else if (callback != null) {
            callback.onAdClosed();
        }
    }

    public static void shareToTwitter(Activity activity, String message, String imagePath) {
        // The package named by the twitter_package string limits the send to that app.
        // startActivity throws ActivityNotFoundException when that app is not installed.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        share.setPackage(activity.getString(R.string.twitter_package));
        activity.startActivity(share);
    }
}
