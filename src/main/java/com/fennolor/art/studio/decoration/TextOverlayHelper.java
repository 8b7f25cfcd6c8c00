package com.fennolor.art.studio.decoration;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class TextOverlayHelper {

    public void restoreTextViews(FragmentActivity activity, FrameLayout container, int containerId) {
    }

    public void openTextEditor(FragmentActivity activity, FrameLayout container, int containerId) {
    }

    public void saveInstanceState(Bundle outState, FrameLayout container, String key) {
    }

    public void restoreInstanceState(FragmentActivity activity, Bundle savedInstanceState, FrameLayout container, int containerId, String key) {
    }

    public boolean closeTextEditor(FragmentActivity activity) {
        return false;
    }

    public boolean closeTextFragment(FragmentActivity activity) {
        return false;
    }

    public static boolean deselectViews(FrameLayout container) {
        return false;
    }

    public static void drawText(Canvas canvas, TextData textData, int screenWidth) {
    }
}
