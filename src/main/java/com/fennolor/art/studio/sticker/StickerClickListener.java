/*
 * Callbacks from the sticker galleries to the editor: adding a sticker, a page change, and a
 * chosen frame.
 */
package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.model.StickerItem;

/**
 * Implemented by the editor: a tap in a sticker gallery adds the sticker to the photo.
 */
public interface StickerClickListener {
    void addSticker(StickerItem item, int index);

    void onPageChanged(int position);

    void onFrameSelected(String frame);
}
