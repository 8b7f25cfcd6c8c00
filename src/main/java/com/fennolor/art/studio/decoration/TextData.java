package com.fennolor.art.studio.decoration;

public class TextData extends ViewData {
    public String text = "";

    public boolean hasNoMatrix() {
        return getViewMatrix().isIdentity();
    }
}
