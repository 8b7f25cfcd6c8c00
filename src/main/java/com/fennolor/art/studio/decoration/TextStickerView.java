/*
 * Supplies the text-specific parts of a decoration: content bounds and drawing both come from
 * TextOverlayHelper with one width, so the handles and hit area match what is drawn.
 * TransformableView does the selecting, dragging, scaling and handle drawing on top of these.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.WindowManager;

import cas2.snowfall.photo.frames2018.R;

/**
 * A text on the photo, drawn by TextOverlayHelper.drawText with the same screen width the editor
 * passes to it for the export. A text still without a matrix is placed in the middle of the
 * container once the view's size is known.
 */
public class TextStickerView extends TransformableView {
    private final TextData textData;
    private final int screenWidth;

    public TextStickerView(Context context, TextData textData) {
        super(context);
        this.textData = textData;
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // Read once at construction. getContentBounds and drawContent both use this value, so the
        // bounds always agree with the drawn text.
        screenWidth = size.x;
        setIcons(BitmapFactory.decodeResource(getResources(), R.drawable.remove_text),
                BitmapFactory.decodeResource(getResources(), R.drawable.scale_text));
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public ViewData getData() {
        return textData;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size check keeps a zero-sized first layout from pinning the text at (0, 0). After
        // the translate the matrix is no longer identity, so later size changes leave the text
        // where it is. For example, a 1080 x 1200 container puts the text origin at (540, 600).
        if (textData.hasIdentityMatrix() && w > 0 && h > 0) {
            textData.getViewMatrix().setTranslate(w / 2f, h / 2f);
        }
    }

    @Override
    protected RectF getContentBounds() {
        return TextOverlayHelper.getTextBounds(textData, screenWidth);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        TextOverlayHelper.drawText(canvas, textData, screenWidth);
    }
}
