package com.fennolor.art.studio.decoration;

import android.graphics.Matrix;

public class ViewData {
    private TransformMatrix canvasMatrix;
    private final TransformMatrix viewMatrix = new TransformMatrix();

    public void setCanvasMatrix(Matrix matrix) {
        canvasMatrix = new TransformMatrix(matrix);
    }

    public TransformMatrix getCanvasMatrix() {
        return canvasMatrix;
    }

    public TransformMatrix getViewMatrix() {
        return viewMatrix;
    }
}
