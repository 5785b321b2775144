package com.selraren.mobile.jmvclibrary.utils.kt

import android.graphics.drawable.Drawable
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.selraren.mobile.jmvclibrary.app.JApp

/**
 * @param colorRes [ColorRes] color resource value
 * @return The compatible color associated with colorRes
 */
@ColorInt
fun getColor(@ColorRes colorRes: Int): Int {
    // The top-level versions resolve through JApp.getInstance(); the View versions below use the
    // view's own context.
    return ContextCompat.getColor(JApp.getInstance(), colorRes)
}

/**
 * @param id the resource identifier of the drawable
 * @return a Drawable with the given id, or null if the drawable does not exist
 */
fun getDrawable(@DrawableRes id: Int): Drawable? {
    // Returns null when no drawable is found, so callers must check.
    return ContextCompat.getDrawable(JApp.getInstance(), id)
}

fun View.getColor(@ColorRes id: Int): Int {
    return ContextCompat.getColor(context, id)
}

fun View.getDrawable(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(context, id)
}
