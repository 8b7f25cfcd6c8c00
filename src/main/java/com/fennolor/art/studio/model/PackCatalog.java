/*
 * Keeps the two pack lists as given and works out, once at construction, the distinct online types
 * that each list uses.
 */
package com.fennolor.art.studio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker and frame packs loaded from the pack server, with the online types each list uses,
 * in the order they first appear.
 */
public class PackCatalog {
    private final List<StickerItem> stickerPacks;
    private final List<StickerItem> framePacks;
    private final List<String> stickerOnlineTypes;
    private final List<String> frameOnlineTypes;

    public PackCatalog(List<StickerItem> stickerPacks, List<StickerItem> framePacks) {
        this.stickerPacks = stickerPacks;
        this.framePacks = framePacks;
        // Both lists must be non-null, because onlineTypes iterates over them.
        stickerOnlineTypes = onlineTypes(stickerPacks);
        frameOnlineTypes = onlineTypes(framePacks);
    }

    /**
     * Skips packs with an empty online type and keeps each repeated type once, in first-seen
     * order: types "a", "", "b", "a" give [a, b]. The result is not recomputed if a pack list
     * changes later.
     */
    private static List<String> onlineTypes(List<StickerItem> items) {
        List<String> types = new ArrayList<>();
        for (StickerItem item : items) {
            if (!item.getOnlineType().equals("") && !types.contains(item.getOnlineType())) {
                types.add(item.getOnlineType());
            }
        }
        return types;
    }

    public List<StickerItem> getStickerPacks() {
        return stickerPacks;
    }

    public List<StickerItem> getFramePacks() {
        return framePacks;
    }

    public List<String> getStickerOnlineTypes() {
        return stickerOnlineTypes;
    }

    public List<String> getFrameOnlineTypes() {
        return frameOnlineTypes;
    }
}
