/*
 * Draws a sticker bitmap at its offsets inside the transform that TransformableView applies, and
 * reports that same rectangle as its content bounds.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fennolor.art.studio.decoration.TransformableView;
import com.fennolor.art.studio.decoration.ViewData;

/**
 * A sticker bitmap on the photo. A new sticker (no data given) is centred on its own origin and,
 * once the view's size is known, placed in the middle of the container at a third of its width.
 * resId and path name where the bitmap came from; the view itself only needs the bitmap.
 */
public class StickerView extends TransformableView {
    public Bitmap stickerBitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData stickerData;
    private final RectF bounds = new RectF();
    private boolean placed;

    public StickerView(Context context, Bitmap sticker, StickerData data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context);
        stickerBitmap = sticker;
        // Only a sticker given saved data counts as placed. A new sticker needs a non-null bitmap,
        // because its size sets the offsets.
        placed = data != null;
        if (data == null) {
            data = new StickerData();
            data.xOffset = -sticker.getWidth() / 2f;
            data.yOffset = -sticker.getHeight() / 2f;
        }
        stickerData = data;
        setIcons(removeIcon, scaleIcon);
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public ViewData getData() {
        return stickerData;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed && w > 0 && h > 0) {
            placed = true;
            // Scales the sticker to a third of the view's width and moves it to the view's centre.
            // For example, in a 900x1200 view a 150-pixel-wide bitmap gets scale 2 and moves to
            // (450, 600), and the offsets put the bitmap's middle on that point.
            float scale = w / 3f / stickerBitmap.getWidth();
            stickerData.getViewMatrix().setScale(scale, scale);
            stickerData.getViewMatrix().postTranslate(w / 2f, h / 2f);
        }
    }

    @Override
    protected RectF getContentBounds() {
        // The same RectF is refilled and returned on every call, so a caller that needs to keep
        // the bounds must copy them.
        bounds.set(stickerData.xOffset, stickerData.yOffset,
                stickerData.xOffset + stickerBitmap.getWidth(), stickerData.yOffset + stickerBitmap.getHeight());
        return bounds;
    }

    /**
     * Drawn the same way exportImage draws it.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        // A missing or recycled bitmap is skipped instead of drawn.
        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            canvas.drawBitmap(stickerBitmap, stickerData.xOffset, stickerData.yOffset, paint);
        }
    }
}
