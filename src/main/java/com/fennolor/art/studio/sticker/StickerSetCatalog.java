/*
 * Lists the built-in sticker drawables in groups, and pairs each group by index with a named set:
 * the first three drawables belong to Shapes and the next three to Signs.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;

import com.fennolor.art.studio.data.FrameSet;

import cas2.snowfall.photo.frames2018.R;

/**
 * The built-in sticker sets; getIds and getSets are parallel. defaultSticker, when set, names one
 * of the sets.
 */
public class StickerSetCatalog {
    public static String defaultSticker;

    public static int[][] getIds() {
        // Builds a new array on each call, so callers may change it without affecting later calls.
        return new int[][]{
                {R.drawable.sticker_default_1, R.drawable.sticker_default_2, R.drawable.sticker_default_3},
                {R.drawable.sticker_default_4, R.drawable.sticker_default_5, R.drawable.sticker_default_6}};
    }

    public static FrameSet[] getSets(Context context) {
        return new FrameSet[]{new FrameSet("Shapes"), new FrameSet("Signs")};
    }
}
