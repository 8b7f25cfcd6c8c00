/*
 * Static tables of built-in sets: getIds gives one row of four frame drawables, and getSets gives
 * one matching named set at the same index.
 */
package com.fennolor.art.studio.data;

import android.content.Context;

import cas2.snowfall.photo.frames2018.R;

/**
 * The built-in frame sets offered as stickers; getIds and getSets are parallel.
 */
public class FrameSetCatalog {

    public static int[][] getIds() {
        return new int[][]{{R.drawable.frame_default_1, R.drawable.frame_default_2, R.drawable.frame_default_3, R.drawable.frame_default_4}};
    }

    public static FrameSet[] getSets(Context context) {
        return new FrameSet[]{new FrameSet("Frames")};
    }
}
