/*
 * Spaces the items of a RecyclerView grid so that each column gets the same total horizontal
 * inset, with no extra space at the outer edges. Rows are separated vertically except after the
 * last row. The left/right split per item is mirrored when the SDK settings report a right-to-left
 * layout.
 */
package com.netease.mpay.oversea;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    private int edgeOffset;

    private int verticalSpacing;

    private int spanCount;

    public GridSpacingItemDecoration(int spanCount, int spacing, int verticalSpacing) {
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.spanCount = spanCount;
        if (spanCount > 1) {
            // Each item's share of the gaps between columns; for example, spacing 30 with 3
            // columns gives 20.
            edgeOffset = (spacing * (spanCount - 1)) / spanCount;
        } else {
            edgeOffset = 0;
        }
    }

    /**
     * The last row may be partial: 7 items in 3 columns gives remain 1, so only position 6 counts
     * as last row; 6 items makes the last 3 count.
     */
    private boolean isLastRow(int itemCount, int spanCount, int position) {
        int remain = itemCount % spanCount;
        int lastRowCount = remain > 0 ? remain : spanCount;
        return position >= itemCount - lastRowCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
            RecyclerView parent, RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();

        if (itemCount <= 0 || spanCount <= 0) {
            return;
        }

        int position = parent.getChildAdapterPosition(view);

        int left, right;
        if (SdkContext.getSettings().isRtl()) {
            right = (position % spanCount) * (spacing - edgeOffset);
            left = edgeOffset - right;
        } else {
            // With spacing 30, 3 columns and edgeOffset 20, the columns get left 0, 10, 20 and
            // right 20, 10, 0, so each gap between columns is 30 and both edges are 0.
            left = (position % spanCount) * (spacing - edgeOffset);
            right = edgeOffset - left;
        }

        outRect.set(
                left,
                0,
                right,
                isLastRow(itemCount, spanCount, position) ? 0 : verticalSpacing);
    }
}
