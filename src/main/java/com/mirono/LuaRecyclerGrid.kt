/*
 * Extends RecyclerView with chainable methods that Lua scripts call to switch between linear and
 * grid layouts, set item spacing and fill a LuaRecyclerAdapter. Layout changes go through
 * setGrid(count) or setLinear, which replace the layout manager, rebuild the spacing decoration
 * from mSpanCount and mSpacing, and rebind every item. Spans stored by setGrid(portrait,
 * landscape) are reapplied on each configuration change until setLinear clears them. Data methods
 * act only after setAdapter has built an adapter, which reports bind, recycle and create events to
 * whichever listeners are set at that moment.
 */
package com.mirono

import android.content.res.Configuration
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.draribex.adapter.LuaRecyclerAdapter
import com.luajava.LuaObject
import com.luajava.LuaTable

class LuaRecyclerGrid @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * Null until setAdapter succeeds; while it is null every data method and setImageLoader does
     * nothing.
     */
    private var mAdapter: LuaRecyclerAdapter? = null
    private var mBindListener: OnBindListener? = null
    private var mRecycledListener: OnRecycledListener? = null
    private var mCreateListener: OnCreateListener? = null
    /**
     * Null means setGrid(portrait, landscape) has not been called since the last setLinear, so
     * rotation leaves the layout unchanged.
     */
    private var mPortraitSpan: Int? = null   // 竖屏跨度
    private var mLandscapeSpan: Int? = null  // 横屏跨度

    // 当前状态
    private var mSpanCount = 1
    /**
     * Gap in pixels; 0 or less means no decoration is attached.
     */
    private var mSpacing = 0
    /**
     * The decoration currently attached, kept so it can be removed before a new one is added and
     * gaps do not stack.
     */
    private var mDecoration: GridSpacingItemDecoration? = null

    // Lua 交互接口
    interface OnBindListener {
        fun onBind(holder: LuaRecyclerAdapter.LuaViewHolder, position: Int)
    }

    interface OnRecycledListener {
        fun onRecycled(tag: LuaObject)
    }

    interface OnCreateListener {
        fun onCreate(view: ViewGroup, viewType: Int)
    }

    init {
        // 初始默认
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * 按屏幕方向设置列数 (grid)
     *
     * @param portrait  竖屏列数
     * @param landscape 横屏列数
     * @param animate   是否使用自动过渡动画
     */
    @JvmOverloads
    fun setGrid(portrait: Int, landscape: Int, animate: Boolean = true): LuaRecyclerGrid {
        mPortraitSpan = portrait
        mLandscapeSpan = landscape
        return applyGridForOrientation(animate)
    }

    private fun applyGridForOrientation(animate: Boolean): LuaRecyclerGrid {
        // Picks the stored span for the current orientation, falling back to mSpanCount when none
        // is stored; after setGrid(2, 4) a landscape screen gets 4 columns.
        val target = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscapeSpan ?: mSpanCount
        } else {
            mPortraitSpan ?: mSpanCount
        }
        return setGrid(target, animate)
    }

    /**
     * 设置列数 (grid)
     *
     * @param count    网格列数
     * @param animate  是否使用自动过渡动画
     */
    @JvmOverloads
    fun setGrid(count: Int, animate: Boolean = true): LuaRecyclerGrid {
        // Skips only when already a grid of that size; the initial linear layout also has
        // mSpanCount 1, so setGrid(1) still switches to a grid.
        if (mSpanCount == count && layoutManager is GridLayoutManager) return this

        if (animate) {
            // Begun before the layout manager changes so the transition captures the old positions
            // and animates to the new ones.
            TransitionManager.beginDelayedTransition(this, AutoTransition().apply { duration = 300 })
        }
        mSpanCount = count
        layoutManager = GridLayoutManager(context, count)
        // The decoration is rebuilt because it stores the span count it was made with.
        updateDecoration()
        mAdapter?.notifyItemRangeChanged(0, mAdapter!!.itemCount)
        return this
    }

    /**
     * 设置单列线性模式
     * @param vertical true=竖向, false=横向
     */
    @JvmOverloads
    fun setLinear(vertical: Boolean, animate: Boolean = true): LuaRecyclerGrid {
        // 线性模式不再随旋转切回网格
        mPortraitSpan = null
        mLandscapeSpan = null
        val currentOrientation = (layoutManager as? LinearLayoutManager)?.orientation
        // GridLayoutManager is a LinearLayoutManager, so a one-column vertical grid also matches a
        // vertical request and is kept as it is.
        if (mSpanCount == 1 && layoutManager is LinearLayoutManager && currentOrientation == if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL) return this

        if (animate) {
            TransitionManager.beginDelayedTransition(this, AutoTransition().apply { duration = 300 })
        }
        mSpanCount = 1
        layoutManager = LinearLayoutManager(context, if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
        updateDecoration()
        mAdapter?.notifyItemRangeChanged(0, mAdapter!!.itemCount)
        return this
    }

    /**
     * 设置适配器（兼容 Lua 回调接口）
     */
    fun setAdapter(layout: LuaTable<*, *>, data: LuaTable<*, *>?): LuaRecyclerGrid {
        // Outside a LuaContext nothing is built and the current adapter is left unchanged.
        if (context is LuaContext) {
            try {
                mAdapter = LuaRecyclerAdapter(
                    context as LuaContext,
                    layout,
                    data as LuaTable<Int, LuaTable<String, Any>>?
                ).apply {
                    // mInterfaceImpl reads the listener fields on each event, so setOnBind,
                    // setOnRecycled and setOnCreate take effect whether called before or after
                    // setAdapter.
                    setInterface(mInterfaceImpl)
                }

                // 使用标准方法设置适配器
                super.setAdapter(mAdapter)

            } catch (e : Exception) {
                // If the adapter cannot be built, the error is reported and the previous adapter
                // stays in place.
                e.printStackTrace()
                (context as LuaContext).sendError("setAdapter error", e)
            }
        }
        return this
    }

    fun setOnBind(listener: OnBindListener): LuaRecyclerGrid {
        this.mBindListener = listener
        return this
    }

    fun setOnRecycled(listener: OnRecycledListener): LuaRecyclerGrid {
        this.mRecycledListener = listener
        return this
    }

    fun setOnCreate(listener: OnCreateListener): LuaRecyclerGrid {
        this.mCreateListener = listener
        return this
    }

    /**
     * Returns the adapter built by setAdapter(layout, data), so an adapter set through
     * RecyclerView's own setter is not reported here.
     */
    override fun getAdapter(): LuaRecyclerAdapter? {
        return mAdapter
    }

    /**
     * 设置自定义图片加载器
     */
    fun setImageLoader(loader: LuaRecyclerAdapter.ImageLoader): LuaRecyclerGrid {
        // A loader set before setAdapter is lost, because setAdapter builds a new adapter without
        // it.
        mAdapter?.setImageLoader(loader)
        return this
    }

    /**
     * As in insert, remove, addAll and replaceAll, failures are printed and swallowed so a Lua
     * call chain continues.
     */
    fun add(o: LuaTable<*, *>): LuaRecyclerGrid {
        try {
            mAdapter?.add(o as LuaTable<String, Any>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun addAll(objects: LuaTable<*, *>): LuaRecyclerGrid {
        try {
            mAdapter?.addAll(objects as LuaTable<Int, LuaTable<String, Any>>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun insert(position: Int, data: LuaTable<*, *>): LuaRecyclerGrid {
        try {
            mAdapter?.insert(position, data as LuaTable<String, Any>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun remove(position: Int): LuaRecyclerGrid {
        try {
            mAdapter?.remove(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * Not wrapped in try, so an exception from the adapter reaches the caller.
     */
    fun clear(): LuaRecyclerGrid {
        mAdapter?.clear()
        return this
    }

    fun replaceAll(objects: LuaTable<*, *>): LuaRecyclerGrid {
        try {
            mAdapter?.replaceAll(objects as LuaTable<Int, LuaTable<String, Any>>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun setGap(spaceInPixels: Int): LuaRecyclerGrid {
        mSpacing = spaceInPixels
        updateDecoration()
        return this
    }

    fun scrollTo(position: Int): LuaRecyclerGrid {
        this.smoothScrollToPosition(position)
        return this
    }


    /**
     * Bridges adapter events to the optional listeners; an unset listener makes the event a no-op.
     */
    private val mInterfaceImpl = object : LuaRecyclerAdapter.AdapterInterface {
        override fun onBindViewHolder(holder: LuaRecyclerAdapter.LuaViewHolder, position: Int) {
            mBindListener?.run {
                onBind(
                    holder, position
                )
            }
        }

        override fun onViewRecycled(tag: LuaObject) {
            mRecycledListener?.onRecycled(tag)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) {
            mCreateListener?.onCreate(viewGroup, viewType)
        }
    }

    private fun updateDecoration() {
        mDecoration?.let { removeItemDecoration(it) }
        if (mSpacing > 0) {
            // Edges are always included from here, so the outer borders get the full gap.
            mDecoration = GridSpacingItemDecoration(mSpanCount, mSpacing, true)
            addItemDecoration(mDecoration!!)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 旋转屏幕时自动切换跨度
        if (mPortraitSpan != null || mLandscapeSpan != null) {
            applyGridForOrientation(false)
        }
    }

    /**
     * 间距装饰器
     */
    class GridSpacingItemDecoration(
        private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean
    ) : ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: State
        ) {
            // Example with spanCount 3, spacing 30 and edges: the columns get left/right 30/10,
            // 20/20 and 10/30, so each gap between neighbours and each outer edge is 30; top is
            // set only for the first row.
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // Without edges the columns get 0/20, 10/10 and 20/0, keeping inner gaps at 30
                // with no outer margin, and top is set only from the second row on.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
            // 横向列表：行列互换，条目之间的间距同样不会加倍
            if ((parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL) {
                // Swaps the axes of the rect; in horizontal linear mode spanCount is 1, so with
                // spacing 8 the first item gets 8 on every side.
                outRect.set(outRect.top, outRect.left, outRect.bottom, outRect.right)
            }
        }
    }
}
