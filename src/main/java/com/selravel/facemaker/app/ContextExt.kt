/*
 * Starts activities from any Context: an Activity found by unwrapping ContextWrappers launches
 * them directly, while a context with no Activity behind it, such as the application, adds
 * FLAG_ACTIVITY_NEW_TASK, which the platform needs when starting from outside an Activity.
 */
package com.selravel.facemaker.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat

/**
 * The Activity behind this context (dialogs and views wrap it), or null.
 */
private fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    while (ctx != null) {
        if (ctx is Activity) return ctx
        // A context that is neither an Activity nor a wrapper ends the walk with null.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}

fun Context.startActivityClz(clazz: Class<out Activity>) {
    val activity = findActivity()
    if (activity != null) {
        activity.startActivity(Intent(activity, clazz))
    } else {
        startActivity(Intent(this, clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Starts intent with a shared-element transition on view named shareName.
 */
fun Context.startActivityWithShareElement(intent: Intent, view: View, shareName: String) {
    val activity = findActivity()
    if (activity != null) {
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, shareName)
        ActivityCompat.startActivity(activity, intent, options.toBundle())
    } else {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
