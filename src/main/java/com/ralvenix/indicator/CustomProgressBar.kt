/*
 * A ProgressBar subclass whose setters recolor the track and the fill through single-color tint
 * lists, and pin the bar's height by writing the parent class's private height limits through
 * reflection.
 */
package com.ralvenix.indicator

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

@SuppressLint("AppCompatCustomView")
class CustomProgressBar
@JvmOverloads
constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : ProgressBar(context, attrs, defStyleAttr) {
    fun setBackColor(color: Int) {
        progressBackgroundTintList = ColorStateList.valueOf(color)
    }

    fun setColor(color: Int) {
        progressTintList = ColorStateList.valueOf(color)
    }

    // Sets both the minimum and maximum height fields to the same value, so a height of 12 fixes
    // the bar at exactly 12; javaClass.superclass must be ProgressBar itself, so this only finds
    // the fields when the runtime class is CustomProgressBar.
    fun setIndicatorHeight(height: Int) {
        //mMaxHeight
        javaClass.superclass.getDeclaredField("mMaxHeight").apply {
            isAccessible = true
            set(this@CustomProgressBar, height)
        }
        //mMinHeight
        javaClass.superclass.getDeclaredField("mMinHeight").apply {
            isAccessible = true
            set(this@CustomProgressBar, height)
        }
    }
}
