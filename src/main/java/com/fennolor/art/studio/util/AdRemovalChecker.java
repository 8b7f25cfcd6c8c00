/*
 * Returns a constant false and never reads the context it is given.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

/**
 * Whether the ad removal was bought. The app has no purchase flow, so the answer is always no.
 */
public class AdRemovalChecker {

    public static boolean isAdRemoved(Context context) {
        return false;
    }
}
