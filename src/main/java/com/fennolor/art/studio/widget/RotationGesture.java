/*
 * Tracks the line between pointer indices 0 and 1 across touch events and reports its turn to a
 * listener on every move. A gesture starts only when a second finger lands and exactly two are
 * down. Any finger lifting, or a cancel, ends it. The caller must feed every event through
 * onTouchEvent so that these down and up transitions are seen.
 */
package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Two-finger rotation. getAngle is the angle in degrees, within -180 to 180, that the line between
 * the first two fingers has turned since the second finger went down, positive when it turns
 * anticlockwise on screen.
 */
public class RotationGesture {

    public interface RotationListener {
        void onRotation(RotationGesture rotationGesture);
    }

    private final RotationListener listener;
    private float startAngle;
    private float angle;
    private boolean active;

    public RotationGesture(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Always returns true, so a caller that returns this result consumes every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0;
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    // Screen y grows downward, so atan2 grows clockwise on screen; subtracting the
                    // current angle from the start angle makes anticlockwise turns positive.
                    float turned = startAngle - lineAngle(event);
                    while (turned > 180) turned -= 360;
                    while (turned < -180) turned += 360;
                    // The two loops wrap the difference into -180..180. A start angle of 170 and a
                    // current angle of -170 give 340, which becomes -20.
                    angle = turned;
                    listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
        return true;
    }

    private static float lineAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
