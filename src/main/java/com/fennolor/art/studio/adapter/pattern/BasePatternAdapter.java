/*
 * Abstract RecyclerView adapter whose subclasses must implement clearSelection to drop their
 * highlight.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.support.v7.widget.RecyclerView;

/**
 * A frame list whose highlight FramePanelController can clear.
 */
public abstract class BasePatternAdapter extends RecyclerView.Adapter {

    public abstract void clearSelection();
}
