package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.decoration.ViewData;

public class StickerData extends ViewData {
    public float xOffset;
    public float yOffset;
}
