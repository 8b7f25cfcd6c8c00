/*
 * A plain holder for one public, mutable name string.
 */
package com.fennolor.art.studio.data;

/**
 * The name of a built-in set, used as its tab title.
 */
public class FrameSet {
    public String name;

    public FrameSet(String name) {
        this.name = name;
    }
}
