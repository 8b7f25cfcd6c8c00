/*
 * A Matrix subtype used for decoration placements; the second constructor starts from a copy of
 * src.
 */
package com.fennolor.art.studio.decoration;

import android.graphics.Matrix;

public class TransformMatrix extends Matrix {

    public TransformMatrix() {
    }

    public TransformMatrix(Matrix src) {
        super(src);
    }
}
