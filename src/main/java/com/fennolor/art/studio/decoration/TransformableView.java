/*
 * Base for a movable decoration: subclasses give content bounds and drawing, and this class maps
 * them through the data's view matrix for drawing, hit tests and handles. ACTION_DOWN picks a mode
 * (remove handle, scale handle or content drag), ACTION_MOVE applies a translation or scaleAndTurn
 * to that same matrix, and ACTION_UP ends the gesture and reports it. mapCorners fills the shared
 * corners array, which onDraw, onTouchEvent and scaleAndTurn read right after calling it. lastX
 * and lastY carry the previous touch point from one event to the next.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A sticker or text on the photo. The view fills the sticker container and draws its content
 * through the view matrix of its data. A touch is taken only when it starts on the content or, while
 * the view is selected, on one of its handles: the remove handle at the top-left corner of the
 * transformed content and the scale handle at its bottom-right corner. Any other touch is left to
 * the views below, so the photo can still be moved.
 */
public abstract class TransformableView extends View {

    public interface TouchUpListener {
        void onTouchUp(ViewData data);
    }

    public interface TextAndStickerSelectedListener {
        void onSelected(TransformableView view);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE = 2;
    private static final int MODE_REMOVE = 3;

    protected TouchUpListener touchUpListener;
    private TextAndStickerSelectedListener selectedListener;
    private Bitmap removeIcon;
    private Bitmap scaleIcon;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch objects reused on every draw and touch; their contents hold only until the next call
     * that fills them.
     */
    private final Matrix inverse = new Matrix();
    /**
     * Four x, y pairs in the order that mapCorners writes them.
     */
    private final float[] corners = new float[8];
    private final float[] point = new float[2];
    private final Path border = new Path();
    /**
     * The content's on-screen diagonal is kept at least this long, so that the two handles never
     * cover each other.
     */
    private final float minDiagonal;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture; UP and CANCEL set it back to
     * MODE_NONE.
     */
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;

    public TransformableView(Context context) {
        super(context);
        // Sizes are given in dp. At density 3 the border is 6 px wide and minDiagonal is 192 px.
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        minDiagonal = 64 * density;
    }

    protected void setIcons(Bitmap removeIcon, Bitmap scaleIcon) {
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
    }

    public void setOnDecorateViewTouchUp(TouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setTextAndStickerSelectedListener(TextAndStickerSelectedListener listener) {
        selectedListener = listener;
    }

    public abstract ViewData getData();

    /**
     * Deselects the selected views of the given type in the container; true when there was one.
     */
    public static boolean deselectAll(ViewGroup container, Class<? extends TransformableView> type) {
        boolean deselected = false;
        // Scans every child instead of stopping at the first match, so each selected view of the
        // type is cleared.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (type.isInstance(child) && child.isSelected()) {
                child.setSelected(false);
                deselected = true;
            }
        }
        return deselected;
    }

    /**
     * The content's bounds in its own coordinates, before the view matrix.
     */
    protected abstract RectF getContentBounds();

    /**
     * Draws the content in its own coordinates; the canvas already applies the view matrix.
     */
    protected abstract void drawContent(Canvas canvas);

    public void setMatrix(TransformMatrix matrix) {
        // Matrix.set copies the values into the data's own matrix, so the caller's object stays
        // separate from the view.
        getData().getViewMatrix().set(matrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view matrix applies only to the content. The border and icons below are drawn in
        // screen coordinates from the mapped corners, so handle icons keep their size under any
        // scale or rotation.
        canvas.save();
        canvas.concat(getData().getViewMatrix());
        drawContent(canvas);
        canvas.restore();
        if (isSelected()) {
            mapCorners();
            border.reset();
            border.moveTo(corners[0], corners[1]);
            border.lineTo(corners[2], corners[3]);
            border.lineTo(corners[4], corners[5]);
            border.lineTo(corners[6], corners[7]);
            border.close();
            canvas.drawPath(border, borderPaint);
            // The same two corners are hit-tested in onTouchEvent, so a handle is taken exactly
            // where its icon is drawn.
            drawIcon(canvas, removeIcon, corners[0], corners[1]);
            drawIcon(canvas, scaleIcon, corners[4], corners[5]);
        }
    }

    private void drawIcon(Canvas canvas, Bitmap icon, float x, float y) {
        if (icon != null) {
            // Offset by half the icon size, so the icon is centred on the corner.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, iconPaint);
        }
    }

    /**
     * Corners of the transformed content: top-left, top-right, bottom-right, bottom-left.
     */
    private void mapCorners() {
        RectF bounds = getContentBounds();
        corners[0] = bounds.left;
        corners[1] = bounds.top;
        corners[2] = bounds.right;
        corners[3] = bounds.top;
        corners[4] = bounds.right;
        corners[5] = bounds.bottom;
        corners[6] = bounds.left;
        corners[7] = bounds.bottom;
        getData().getViewMatrix().mapPoints(corners);
    }

    private boolean onIcon(Bitmap icon, float iconX, float iconY, float x, float y) {
        // The hit radius is half of the icon's larger side. Without an icon it is minDiagonal / 4,
        // which is 16 dp. Two such circles on corners at least 64 dp apart cannot overlap.
        float radius = icon != null ? Math.max(icon.getWidth(), icon.getHeight()) / 2f : minDiagonal / 4;
        return Math.hypot(x - iconX, y - iconY) <= radius;
    }

    private boolean onContent(float x, float y) {
        // A singular matrix, such as one with scale 0, cannot be inverted, so nothing counts as
        // hitting the content.
        if (!getData().getViewMatrix().invert(inverse)) {
            return false;
        }
        point[0] = x;
        point[1] = y;
        // Mapping the touch back into content coordinates lets a plain rectangle test work for any
        // rotation or scale.
        inverse.mapPoints(point);
        return getContentBounds().contains(point[0], point[1]);
    }

    /**
     * Any touch that is taken selects the view. A tap on the remove handle removes the view when
     * the finger lifts there; every other touch ends by telling the touch-up listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                // Handles are checked before the content because they sit on its corners. They are
                // checked only while the view is selected, since they are drawn only then.
                if (isSelected()) {
                    mapCorners();
                    if (onIcon(removeIcon, corners[0], corners[1], x, y)) {
                        mode = MODE_REMOVE;
                    } else if (onIcon(scaleIcon, corners[4], corners[5], x, y)) {
                        mode = MODE_SCALE;
                    }
                }
                if (mode == MODE_NONE) {
                    if (!onContent(x, y)) {
                        // Returning false on ACTION_DOWN means the view gets no more events of
                        // this gesture, so views below can handle it.
                        return false;
                    }
                    mode = MODE_DRAG;
                }
                setSelected(true);
                if (selectedListener != null) {
                    selectedListener.onSelected(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // The move is the difference from the previous event. lastX and lastY are set
                    // at the end of every event, ACTION_DOWN included.
                    getData().getViewMatrix().postTranslate(x - lastX, y - lastY);
                    invalidate();
                } else if (mode == MODE_SCALE) {
                    scaleAndTurn(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_REMOVE) {
                    mode = MODE_NONE;
                    mapCorners();
                    // The view is removed only if the finger lifts while still on the remove
                    // handle, so sliding away cancels the removal. The early return skips the
                    // touch-up listener because the view is already gone.
                    if (onIcon(removeIcon, corners[0], corners[1], x, y) && getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(this);
                        return true;
                    }
                }
                mode = MODE_NONE;
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(getData());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends without calling the touch-up listener.
                mode = MODE_NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Scales by the change of the finger's distance from the content centre and turns by the
     * change of its angle, both about that centre.
     */
    private void scaleAndTurn(float x, float y) {
        mapCorners();
        // An affine map keeps the content rectangle a parallelogram, whose diagonals bisect each
        // other. So the midpoint of the top-left and bottom-right corners is the centre.
        float centerX = (corners[0] + corners[4]) / 2;
        float centerY = (corners[1] + corners[5]) / 2;
        double oldLength = Math.hypot(lastX - centerX, lastY - centerY);
        double newLength = Math.hypot(x - centerX, y - centerY);
        // Within 1 px of the centre, the length ratio and the angle are unstable, so the event is
        // skipped.
        if (oldLength < 1 || newLength < 1) {
            return;
        }
        // If the finger moves from 100 px to 150 px away from the centre, scale is 1.5.
        float scale = (float) (newLength / oldLength);
        float diagonal = (float) Math.hypot(corners[4] - corners[0], corners[5] - corners[1]);
        if (diagonal * scale < minDiagonal) {
            // With a 100 px diagonal, scale 1.5 and a 192 px minimum, 150 < 192 gives scale 1.92.
            // The clamp can therefore enlarge content that is already below the minimum.
            scale = minDiagonal / diagonal;
        }
        // The difference in the finger's angle about the centre. Going from straight right to
        // straight down gives +90 degrees.
        float degrees = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)
                - Math.atan2(lastY - centerY, lastX - centerX));
        Matrix matrix = getData().getViewMatrix();
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(degrees, centerX, centerY);
        invalidate();
    }
}
