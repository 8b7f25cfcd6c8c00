/*
 * Holds two placements of one decoration. The view matrix is a single final object that the views
 * change in place. The canvas matrix is built as a new object each time it is set or restored,
 * from the view matrix and the photo's matrix.
 */
package com.fennolor.art.studio.decoration;

import android.graphics.Matrix;

/**
 * The placement of a sticker or a text. The view matrix maps the content to the sticker
 * container's (screen) coordinates. The canvas matrix is the same placement in the photo's own
 * coordinates, so the decoration can follow the photo when the photo moves.
 */
public class ViewData {
    private TransformMatrix canvasMatrix;
    /**
     * Final, so the reference returned by getViewMatrix stays the live placement.
     */
    private final TransformMatrix viewMatrix = new TransformMatrix();

    /**
     * Called on touch-up with the photo's current matrix P. Stores P^-1 x viewMatrix, so that
     * setting it as the view matrix and post-concatenating the photo's new matrix puts the
     * decoration where the photo moved it. A matrix that cannot be inverted is taken as identity.
     */
    public void setCanvasMatrix(Matrix matrix) {
        TransformMatrix photoSpace = new TransformMatrix();
        if (!matrix.invert(photoSpace)) {
            // With no inverse, the stored value is just the current view matrix.
            photoSpace.reset();
        }
        photoSpace.preConcat(viewMatrix);
        canvasMatrix = photoSpace;
    }

    /**
     * Puts back a canvas matrix saved from getCanvasMatrix.
     */
    public void restoreCanvasMatrix(Matrix photoSpace) {
        // Copied, so later changes to the caller's matrix do not reach the stored one.
        canvasMatrix = new TransformMatrix(photoSpace);
    }

    /**
     * Null until the first touch-up.
     */
    public TransformMatrix getCanvasMatrix() {
        return canvasMatrix;
    }

    public TransformMatrix getViewMatrix() {
        return viewMatrix;
    }
}
