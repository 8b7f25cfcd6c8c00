package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.view.View;

public abstract class TransformableView extends View {

    public interface TouchUpListener {
        void onTouchUp(ViewData data);
    }

    public interface TextAndStickerSelectedListener {
        void onSelected(TransformableView view);
    }

    protected TouchUpListener touchUpListener;

    public TransformableView(Context context) {
        super(context);
    }

    public void setOnDecorateViewTouchUp(TouchUpListener listener) {
        touchUpListener = listener;
    }

    public abstract ViewData getData();

    public void setMatrix(TransformMatrix matrix) {
        getData().getViewMatrix().set(matrix);
        invalidate();
    }
}
