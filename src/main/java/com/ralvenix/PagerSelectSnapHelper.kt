/*
 * Snaps a RecyclerView to the child nearest its center, but when that child does not cover the
 * center point, returns the last or first adapter item if either one does.
 */
package com.ralvenix

import android.view.View

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class PagerSelectSnapHelper : LinearSnapHelper() {

    /**
     * 重写findSnapView方法, 主要作用: 返回中心点item
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val centerView = super.findSnapView(layoutManager) // 获取中心item
        // 如果中心item没有在父容器的中心点, 需要特殊处理
        if (!isViewInCenterOfParent(centerView, layoutManager.width)) {
            // findViewByPosition gives null for an item that is not laid out, which the check
            // treats as not centered, and the last item is tried before the first.
            val lastView = layoutManager.findViewByPosition(layoutManager.itemCount - 1)
            val firstView = layoutManager.findViewByPosition(0)

            if (isViewInCenterOfParent(lastView, layoutManager.width))
                return lastView
            if (isViewInCenterOfParent(firstView, layoutManager.width))
                return firstView
        }

        return centerView
    }

    /**
     * 判断item是否在父容器的中心点
     */
    private fun isViewInCenterOfParent(targetView: View?, parentWidth: Int): Boolean {
        if (targetView == null || targetView.width == 0) return false

        val centerX = parentWidth / 2
        val leftRange = targetView.left + 1
        val rightRange = targetView.right
        // True only when left < center < right, so with a width of 1080 the center is 540 and a
        // view from 500 to 700 passes.
        return centerX in leftRange until rightRange
    }
}
