/*
 * Stand-in for Google Mobile Ads' AdSize: the two sizes the app asks for, in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * Fixed at 50 dp here, while a real smart banner's height depends on the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
