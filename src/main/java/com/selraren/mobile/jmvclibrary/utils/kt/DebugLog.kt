/*
 * Wrappers over android.util.Log that write error, info, debug or warning lines only while
 * JApp.isDebug() returns true.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

import android.util.Log

import com.selraren.mobile.jmvclibrary.app.JApp

/**
 * 描述: DebugLog 利用JApp.isDebug()输出log
 */
private inline fun runIfDebug(block: () -> Unit) {
    // The check runs again on each call, so logging follows JApp.isDebug() at runtime.
    if (JApp.isDebug()) block()
}

fun logError(tag: String, msg: String) = runIfDebug {
    Log.e(tag, msg)
}

fun logInfo(tag: String, msg: String) = runIfDebug {
    Log.i(tag, msg)
}

fun logDebug(tag: String, msg: String) = runIfDebug {
    Log.d(tag, msg)
}

fun logWarning(tag: String, msg: String) = runIfDebug {
    Log.w(tag, msg)
}
