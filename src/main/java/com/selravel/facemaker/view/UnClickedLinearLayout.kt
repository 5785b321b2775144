/*
 * Blocks its children while disabled by intercepting every touch and consuming it itself; when
 * enabled it behaves like a plain LinearLayout.
 */
package com.selravel.facemaker.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * While disabled, takes every touch itself so its children can't be used.
 */
class UnClickedLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Intercepting routes the whole gesture to onTouchEvent below instead of the children.
        return !isEnabled || super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the event while disabled, so it is not passed on to the parent.
        return !isEnabled || super.onTouchEvent(event)
    }
}
