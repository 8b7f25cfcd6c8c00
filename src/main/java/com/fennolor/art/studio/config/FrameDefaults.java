/*
 * Static tables read by other code: two category path entries and a fixed list of four frames
 * backed by drawables.
 */
package com.fennolor.art.studio.config;

import com.fennolor.art.studio.model.StickerItem;

import java.util.Arrays;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

/**
 * Built-in frame categories and frames. defaultPaths[0] is the "none" category and [1] the
 * built-in one; neither is a folder on storage, so the built-in frames come from defaultFrames,
 * which is also the favourite list of the home screen.
 */
public class FrameDefaults {
    public static String[] defaultPaths = {"", ""};

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing frames throws
     * UnsupportedOperationException; entries can only be replaced.
     */
    public static List<StickerItem> defaultFrames = Arrays.asList(
            new StickerItem(R.drawable.frame_default_1), new StickerItem(R.drawable.frame_default_2),
            new StickerItem(R.drawable.frame_default_3), new StickerItem(R.drawable.frame_default_4));
}
