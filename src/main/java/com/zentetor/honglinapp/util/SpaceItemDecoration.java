/*
 * Gives each grid cell left, right and top offsets worked out from its column, so the gaps between
 * columns and between rows match the given dp and the outer edges get none.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid: horizontalSpace (dp) between columns, verticalSpace
 * (dp) between rows, none at the outer edges.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpace;
    private int verticalSpace;
    private int spanCount;

    public SpaceItemDecoration(Context context, int horizontalSpace, int verticalSpace, int spanCount) {
        this.horizontalSpace = UniversalMethod.dp2px(context, horizontalSpace);
        this.verticalSpace = UniversalMethod.dp2px(context, verticalSpace);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Each cell gives up the same total width, so the columns stay equally wide.
        outRect.left = column * horizontalSpace / spanCount;
        outRect.right = horizontalSpace - (column + 1) * horizontalSpace / spanCount;
        // The first spanCount positions form the top row and get no top gap.
        outRect.top = position >= spanCount ? verticalSpace : 0;
    }
}
