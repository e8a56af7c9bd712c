/*
 * A MaterialButton whose four corners can each take their own rounded radius. Each corner setter
 * stores its value and then rebuilds the whole shape from all four stored radii, so corners set
 * earlier keep their values.
 */
package com.ralvenix.material

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * 可自定义圆角的MaterialButton
 */
@SuppressLint("AppCompatCustomView")
class CustomButton : MaterialButton {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    /**
     * The radii start at 0f. Assigning these properties directly does not reshape the button; only
     * the set...Radius methods call resetRadius.
     */
    var radiusTopLeft: Float = 0f

    var radiusTopRight: Float = 0f

    var radiusBottomLeft: Float = 0f

    var radiusBottomRight: Float = 0f

    fun setTopLeftRadius(radius: Float) {
        radiusTopLeft = radius
        resetRadius()
    }

    fun setTopRightRadius(radius: Float) {
        radiusTopRight = radius
        resetRadius()
    }

    fun setBottomLeftRadius(radius: Float) {
        radiusBottomLeft = radius
        resetRadius()
    }

    fun setBottomRightRadius(radius: Float) {
        radiusBottomRight = radius
        resetRadius()
    }

    /**
     * Builds from a fresh ShapeAppearanceModel, not the current one, so any other shape settings
     * are replaced. For example, after setTopLeftRadius(8f) alone, only the top-left corner is 8f
     * and the other three are 0f.
     */
    private fun resetRadius() {
        shapeAppearanceModel = ShapeAppearanceModel().toBuilder()
            .setBottomLeftCorner(CornerFamily.ROUNDED, radiusBottomLeft)
            .setBottomRightCorner(CornerFamily.ROUNDED, radiusBottomRight)
            .setTopLeftCorner(CornerFamily.ROUNDED, radiusTopLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, radiusTopRight)
            .build()
    }
}
