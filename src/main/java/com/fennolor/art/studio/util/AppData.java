/*
 * Static fields that screens read directly; they last as long as the process and hold null and
 * zero until something assigns them.
 */
package com.fennolor.art.studio.util;

import com.fennolor.art.studio.model.PackCatalog;

/**
 * State shared by the screens. StatusService fills packData and pendingAction.
 */
public class AppData {
    /**
     * Lowercase. ".bin" is what AppUtils.extractArchive renames downloaded images to.
     */
    public static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".bin"};

    /**
     * 2: update required, 1: update recommended, 0: none.
     */
    public static int pendingAction;

    public static PackCatalog packData;
}
