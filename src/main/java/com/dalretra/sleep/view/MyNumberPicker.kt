package com.dalretra.sleep.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A NumberPicker whose change listener is told the picker as a MyNumberPicker.
 */
class MyNumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {

    interface OnValueChangeListener {
        fun onValueChange(picker: MyNumberPicker?, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: OnValueChangeListener) {
        // The platform's picker argument is replaced by this. A later call replaces the earlier
        // listener, because NumberPicker holds only one.
        super.setOnValueChangedListener { _, oldVal, newVal -> listener.onValueChange(this, oldVal, newVal) }
    }
}
