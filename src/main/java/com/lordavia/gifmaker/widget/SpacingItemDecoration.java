/*
 * Gives a grid of spanCount columns gaps of spacing pixels: with includeEdge each item gets left
 * and bottom space, plus right in the last column and top in the first row; without it, only left
 * space past column 0 and top space past the first row, so gaps fall between items.
 */
package com.lordavia.gifmaker.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // With spanCount 3, position 4 is column 1 of the second row.
        int column = position % spanCount; // item column
        if (includeEdge) {
            outRect.left = spacing;
            if (column == spanCount - 1) {
                outRect.right = spacing;
            }

            // item top
            if (position < spanCount) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing; // item bottom

        } else {
            if (column != 0) {
                outRect.left = spacing;
            }
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

}
