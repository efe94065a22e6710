/*
 * Gives every RecyclerView item the same inset on all four sides. Adjacent tiles therefore sit
 * twice emptySpace apart: a space of 8 px leaves a 16 px gap.
 */
package com.bellerex.home;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridTileItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Inset in pixels applied to each side of every item.
     */
    private final int emptySpace;

    public GridTileItemDecoration(int emptySpace) {
        this.emptySpace = emptySpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = emptySpace;
        outRect.right = emptySpace;
        outRect.left = emptySpace;
        outRect.top = emptySpace;
    }
}
