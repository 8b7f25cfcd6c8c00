/*
 * Offsets each item in a linear list by spacing after it, and only adapter position 0 gets the
 * extra leading offset. The axis is chosen from the layout manager on every call.
 */
package com.fennolor.art.studio.widget;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts spacing between the items of a linear list, along its orientation, and edgeCount times
 * the spacing before the first item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int edgeCount;

    public SpacingItemDecoration(int spacing, int edgeCount) {
        this.spacing = spacing;
        this.edgeCount = edgeCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With spacing 8 and edgeCount 2, the first item gets 16 before it and every item gets 8
        // after it.
        int before = parent.getChildAdapterPosition(view) == 0 ? spacing * edgeCount : 0;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Only a vertical LinearLayoutManager, or a subclass of it, gets top and bottom offsets.
        // Any other manager, or none, is treated as horizontal.
        if (manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.VERTICAL) {
            outRect.set(0, before, 0, spacing);
        } else {
            outRect.set(before, 0, spacing, 0);
        }
    }
}
