/*
 * Caps the height this LinearLayout can take by rewriting the height MeasureSpec before the normal
 * measure pass.
 */
package com.selravel.facemaker.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.selravel.facemaker.R

/**
 * A LinearLayout no taller than maxHeight (px; 0 = no limit), set in code or by android:maxHeight.
 */
class MaxHeightLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var maxHeight: Int = 0
        set(value) {
            field = value
            // Re-measures so a new cap applies without waiting for some other layout change.
            requestLayout()
        }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout)
        maxHeight = array.getDimensionPixelSize(R.styleable.MaxHeightLinearLayout_android_maxHeight, 0)
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeight > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // UNSPECIFIED, as inside a ScrollView, becomes AT_MOST maxHeight so shorter content
            // stays short; EXACTLY and AT_MOST keep their mode with the smaller size, e.g. EXACTLY
            // 800 with maxHeight 500 gives EXACTLY 500.
            heightSpec = if (mode == MeasureSpec.UNSPECIFIED) {
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            } else {
                MeasureSpec.makeMeasureSpec(minOf(size, maxHeight), mode)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
