package com.fennolor.art.studio.decoration;

import android.content.Context;

public class TextStickerView extends TransformableView {
    private final TextData textData;

    public TextStickerView(Context context, TextData textData) {
        super(context);
        this.textData = textData;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public ViewData getData() {
        return textData;
    }
}
