/*
 * Each tab holds exactly one source. The folder constructor leaves stickerIds null and the id
 * constructor leaves path null, so callers check which one is set.
 */
package com.fennolor.art.studio.model;

/**
 * One tab of the editor's sticker panel: a downloaded pack folder, or a built-in set of drawable
 * ids (with no path).
 */
public class StickerEntry {
    private String path;
    private int[] stickerIds;

    public StickerEntry(String folderPath) {
        this.path = folderPath;
    }

    public StickerEntry(int[] stickerIds) {
        this.stickerIds = stickerIds;
    }

    public String getPath() {
        return path;
    }

    public int[] getStickerIds() {
        return stickerIds;
    }
}
