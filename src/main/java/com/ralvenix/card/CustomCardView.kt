/*
 * Gives a MaterialCardView a separate rounded radius for each corner. Each setter stores one
 * radius and then rebuilds the whole shape from all four stored values, so the other corners keep
 * what they had before.
 */
package com.ralvenix.card

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

class CustomCardView : MaterialCardView {
    /**
     * Assigning these fields directly does not change the drawn shape until one of the setters
     * calls resetRadius. A value of 0f gives a square corner.
     */
    var radiusTopLeft: Float = 0f
    var radiusTopRight: Float = 0f
    var radiusBottomLeft: Float = 0f
    var radiusBottomRight: Float = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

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
     * Builds from a fresh default ShapeAppearanceModel, so any shape set earlier, such as from
     * XML, is fully replaced by these four rounded corners.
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
