/*
 * Callbacks from the pack lists to their host: a selection with its position, a change to a pack
 * folder, and a finished download.
 */
package com.fennolor.art.studio.model;

/**
 * Implemented by the activities that host the pack lists, the shop tabs and the thumbnail preview.
 */
public interface FrameClickListener {
    void onItemSelected(StickerItem item, int index);

    /**
     * A pack's files were added or removed; path is its folder key.
     */
    void onPathChanged(String path);

    /**
     * The item at this position of the shown list was downloaded.
     */
    void onItemIndexChanged(int index);
}
