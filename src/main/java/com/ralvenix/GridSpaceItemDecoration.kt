/*
 * Adds grid spacing to RecyclerView items: each column gap is split between neighbouring items'
 * right and left offsets, and items after the first row get a top gap, with dp values turned into
 * px on first use.
 */
package com.ralvenix

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * 为[RecyclerView]提供网格布局的间距
 * @param spanCount 列数
 * @param rowSpacingDp 行间距，单位为dp
 * @param columnSpacingDp 列间距，单位为dp
 */
class GridSpaceItemDecoration(
        private val spanCount: Int,
        private val rowSpacingDp: Float,
        private val columnSpacingDp: Float,
) : RecyclerView.ItemDecoration() {

    /**
     * Computed once on first read, and dpToPx reads context, so neither spacing may be read before
     * getItemOffsets has set context.
     */
    private val rowSpacing by lazy { dpToPx(rowSpacingDp) }
    private val columnSpacing by lazy { dpToPx(columnSpacingDp) }

    private lateinit var context: Context

    override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
    ) {
        // 获取View实例的Context
        if (!::context.isInitialized) {
            context = parent.context
        }

        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount // 所在列

        // 计算左右间距
        outRect.left = columnSpacing * column / spanCount
        // With a 30 px gap and 3 columns, columns 0, 1 and 2 get left/right of 0/20, 10/10 and
        // 20/0, so each adjacent pair sums to 30 and every item gives up 20 px.
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount

        // 除了第一行的item，设置上间距
        if (position >= spanCount) {
            outRect.top = rowSpacing
        }
    }

    /**
     * DP转换成PX
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

}
