/*
 * New stickers get offsets of minus half the bitmap's size, so the view matrix acts around the
 * bitmap's centre.
 */
package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.decoration.ViewData;

/**
 * A sticker's placement. The bitmap is drawn at (xOffset, yOffset) before the view matrix, on
 * screen and in the export alike.
 */
public class StickerData extends ViewData {
    public float xOffset;
    public float yOffset;
}
