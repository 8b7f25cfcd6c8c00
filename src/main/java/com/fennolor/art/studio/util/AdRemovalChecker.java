package com.fennolor.art.studio.util;

import android.content.Context;

/**
 * Whether the ad removal was bought. The app has no purchase flow, so nothing sets the flag.
 */
public class AdRemovalChecker {
    public static final String PREFS = "purchases";
    public static final String KEY_ADS_REMOVED = "ads_removed";

    public static boolean isAdRemoved(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADS_REMOVED, false);
    }
}
