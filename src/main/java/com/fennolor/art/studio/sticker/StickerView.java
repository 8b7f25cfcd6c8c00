package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.fennolor.art.studio.decoration.TransformableView;
import com.fennolor.art.studio.decoration.ViewData;

public class StickerView extends TransformableView {
    public Bitmap stickerBitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData stickerData;
    private TextAndStickerSelectedListener selectedListener;

    public StickerView(Context context, Bitmap sticker, StickerData data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context);
        stickerBitmap = sticker;
        stickerData = data != null ? data : new StickerData();
    }

    public void setTextAndStickerSelectedListner(TextAndStickerSelectedListener listener) {
        selectedListener = listener;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public ViewData getData() {
        return stickerData;
    }
}
