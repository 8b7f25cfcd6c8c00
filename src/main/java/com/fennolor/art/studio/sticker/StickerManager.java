package com.fennolor.art.studio.sticker;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.fennolor.art.studio.decoration.TransformableView;

public class StickerManager {

    public void restore(FragmentActivity activity, FrameLayout container) {
    }

    public boolean handleBackPressed() {
        return false;
    }

    public static TransformableView.TextAndStickerSelectedListener getSelectedListener(final FrameLayout container) {
        return null;
    }
}
