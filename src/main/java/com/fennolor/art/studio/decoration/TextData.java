/*
 * Plain data for one text sticker: the string, its colour and its width-relative size, plus the
 * matrices inherited from ViewData.
 */
package com.fennolor.art.studio.decoration;

import android.graphics.Color;

/**
 * A text on the photo. textSize is a fraction of the screen width, so the text keeps its look on
 * any screen; TextOverlayHelper.drawText turns it into pixels.
 */
public class TextData extends ViewData {
    public String text = "";
    public int textColor = Color.WHITE;
    public float textSize = 0.1f;

    /**
     * True while the view matrix is still the identity, that is, no placement has been applied.
     */
    public boolean hasIdentityMatrix() {
        return getViewMatrix().isIdentity();
    }
}
