/*
 * Adds two helpers to RadioGroup: checking a child by its position and reading the text of the
 * checked button.
 */
package com.mirono

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup

class MyRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {

    fun setCheckedChild(index: Int){
        // The index counts every child view, not only RadioButtons.
        check(getChildAt(index).id)
    }

    fun getCheckedText(): String{

        // Returns "" when no direct child RadioButton is checked.
        for (i in 0 until this.childCount) {
            val view = getChildAt(i)
            if(view is RadioButton){
                if(view.isChecked){
                    return view.text.toString()
                }
            }
        }
        return ""
    }
}
