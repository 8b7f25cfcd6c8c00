/*
 * A fragment that hosts CropView, a custom view that draws the bitmap with a movable crop
 * rectangle, and turns its two buttons into CropListener calls. The bitmap is kept in a fragment
 * field so it survives a rebuilt view. onCreateView hands it to the new CropView, while setBitmap
 * forwards it only while a view exists. CropView keeps the image placement and the crop rectangle
 * in view coordinates and recalculates them in fitImage whenever the bitmap or size changes. It
 * converts back to bitmap pixels only on apply.
 */
package com.fennolor.art.studio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cas2.snowfall.photo.frames2018.R;

/**
 * Shows the bitmap given by setBitmap with a crop rectangle over it. Apply reports the rectangle
 * in that bitmap's pixels through applyBitmap; cancel and back report cropFragmentFinish. The host
 * removes the fragment after either callback.
 */
public class CropFragment extends Fragment {

    public interface CropListener {
        void cropFragmentFinish();

        void applyBitmap(int left, int top, int right, int bottom);
    }

    private CropListener cropListener;
    private Bitmap bitmap;
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private CropView cropView;

    public void setCropListener(CropListener listener) {
        cropListener = listener;
    }

    /**
     * May come before or after the view exists; null (after apply) leaves an empty view.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (cropView != null) {
            cropView.setBitmap(bitmap);
        }
    }

    public void handleBackPressed() {
        if (cropListener != null) {
            cropListener.cropFragmentFinish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropView = new CropView(getActivity());
        // The new view has size 0 here, so fitImage leaves the rectangles empty until
        // onSizeChanged runs with the real size.
        cropView.setBitmap(bitmap);
        ((FrameLayout) view.findViewById(R.id.fml_crop_view)).addView(cropView);
        view.findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        view.findViewById(R.id.btn_crop_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply does nothing without a bitmap, because getBitmapRect reads the bitmap's
                // size.
                if (cropListener != null && bitmap != null) {
                    Rect rect = cropView.getBitmapRect();
                    cropListener.applyBitmap(rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference keeps setBitmap from updating a view that is no longer shown.
        cropView = null;
    }

    /**
     * The bitmap fitted in the view and centred, with the crop rectangle in view coordinates. The
     * rectangle starts as the whole image. A touch near a corner drags that corner; a touch inside
     * drags the whole rectangle. The rectangle stays inside the image and is never smaller than
     * minSize on a side (or the image, when that is smaller).
     */
    static class CropView extends View {
        private static final int NONE = -1;
        /**
         * Corner indices 0 to 3 come from cornerAt; MOVE is 4 so it cannot clash with them, and
         * NONE makes the gesture do nothing.
         */
        private static final int MOVE = 4;

        private Bitmap bitmap;
        private final RectF imageRect = new RectF();
        private final RectF cropRect = new RectF();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Both sizes are in dp turned into pixels by the display density, e.g. 24 dp is 72 px at
         * density 3.
         */
        private final float touchRadius;
        private final float minSize;
        /**
         * View pixels per bitmap pixel from the last fitImage; getBitmapRect divides by it.
         */
        private float scale = 1f;
        private int dragMode = NONE;
        /**
         * Position of the previous event, used for the MOVE delta; updated on every event,
         * including DOWN.
         */
        private float lastX, lastY;

        CropView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            touchRadius = 24 * density;
            minSize = 48 * density;
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2 * density);
            borderPaint.setColor(Color.WHITE);
            shadePaint.setColor(0x99000000);
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // A new bitmap resets the crop rectangle to the whole image.
            fitImage();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Any resize, the first layout included, also resets the crop to the whole image and
            // discards the current selection.
            fitImage();
        }

        /**
         * Places the image in the view and resets the crop rectangle to cover all of it.
         */
        private void fitImage() {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
                imageRect.setEmpty();
                cropRect.setEmpty();
                return;
            }
            // The smaller ratio fits the whole image: a 1000x500 bitmap in a 600x600 view gives
            // min(0.6, 1.2) = 0.6, so it is drawn 600x300 at left 0 and top 150.
            scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            float left = (getWidth() - width) / 2;
            float top = (getHeight() - height) / 2;
            imageRect.set(left, top, left + width, top + height);
            cropRect.set(imageRect);
        }

        /**
         * The crop rectangle in bitmap pixels, within the bitmap's bounds.
         */
        Rect getBitmapRect() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Each edge is shifted to the image origin and divided by scale; with scale 0.6 and
            // imageRect.top 150, a crop top of 210 gives round(60 / 0.6) = 100. Clamping keeps the
            // result within 0..width and 0..height.
            return new Rect(clamp(Math.round((cropRect.left - imageRect.left) / scale), 0, width),
                    clamp(Math.round((cropRect.top - imageRect.top) / scale), 0, height),
                    clamp(Math.round((cropRect.right - imageRect.left) / scale), 0, width),
                    clamp(Math.round((cropRect.bottom - imageRect.top) / scale), 0, height));
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A recycled bitmap cannot be drawn, so the view stays blank instead.
            if (bitmap == null || bitmap.isRecycled() || imageRect.isEmpty()) {
                return;
            }
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // Four bands shade the image outside the crop: full-width bands above and below, then
            // left and right bands only between the crop's top and bottom, so no area is shaded
            // twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect, borderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false before layout or without a bitmap leaves the touch to other views.
            if (imageRect.isEmpty()) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Corners win over the interior: a touch near a corner resizes even though it
                    // is also inside the rectangle.
                    dragMode = cornerAt(x, y);
                    if (dragMode == NONE && cropRect.contains(x, y)) {
                        dragMode = MOVE;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves use the change since the last event, which is why lastX and lastY are
                    // also set by the DOWN that starts the drag.
                    if (dragMode == MOVE) {
                        moveBy(x - lastX, y - lastY);
                    } else if (dragMode != NONE) {
                        moveCorner(dragMode, x, y);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release only ends the drag; the rectangle stays where it was left.
                    dragMode = NONE;
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        /**
         * Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; NONE when
         * no corner is within touchRadius.
         */
        private int cornerAt(float x, float y) {
            float[] xs = {cropRect.left, cropRect.right, cropRect.right, cropRect.left};
            float[] ys = {cropRect.top, cropRect.top, cropRect.bottom, cropRect.bottom};
            for (int i = 0; i < 4; i++) {
                // The hit area is a square of side 2 * touchRadius around each corner; corners are
                // checked in order, so on a tiny rectangle the top-left corner wins.
                if (Math.abs(x - xs[i]) <= touchRadius && Math.abs(y - ys[i]) <= touchRadius) {
                    return i;
                }
            }
            return NONE;
        }

        private void moveBy(float dx, float dy) {
            // Each delta is clamped so no edge passes the image: with 10 px free on the right, dx
            // = 25 becomes 10, and the rectangle stops at the edge without shrinking.
            dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
        }

        /**
         * Puts the corner under the finger, as far as the image and the minimum size allow.
         */
        private void moveCorner(int corner, float x, float y) {
            // Capped by the image size so a small image can still be cropped whole: an image 30 px
            // wide with minSize 48 gives minWidth 30, and the crop keeps the full width.
            float minWidth = Math.min(minSize, imageRect.width());
            float minHeight = Math.min(minSize, imageRect.height());
            if (corner == 0 || corner == 3) {
                // Corners 0 and 3 move the left edge and the others the right edge; the edge stays
                // between the image border and minWidth from the opposite edge, e.g. right at 300
                // with minWidth 48 and the finger at 290 gives left 252.
                cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - minWidth, x));
            } else {
                cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + minWidth, x));
            }
            if (corner == 0 || corner == 1) {
                cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - minHeight, y));
            } else {
                cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + minHeight, y));
            }
        }
    }
}
