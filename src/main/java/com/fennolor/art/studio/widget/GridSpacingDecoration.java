/*
 * Decoration that computes per-cell offsets from the cell's column alone, so every row is split
 * the same way. Each column's left and right shares are chosen so that two neighbouring cells
 * always add up to exactly spacing.
 */
package com.fennolor.art.studio.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid of spanCount columns; with includeEdge the outer
 * edges get the spacing too.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;
    private boolean includeEdge;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        if (includeEdge) {
            // With spacing 12 and spanCount 3, columns 0, 1 and 2 get left 12, 8, 4 and right 4,
            // 8, 12. Each inner gap is then 4+8 or 8+4, which is 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.top = position < spanCount ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // Without edges, the same example gives left 0, 4, 8 and right 8, 4, 0. The outer
            // sides stay flush and the inner gaps are still 12.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get a top gap here, while the includeEdge branch gives the
            // first row a top gap and every row a bottom gap.
            outRect.top = position >= spanCount ? spacing : 0;
        }
    }
}
