/*
 * Picks one of two code paths by comparing the device's API level, Build.VERSION.SDK_INT, with a
 * threshold. runOnSdk does the comparison. Each ifApi helper passes a fixed Build.VERSION_CODES
 * constant to it: 14, 16, 17, 19, 21, 23 or 24. All are inline, so the up and down lambdas are
 * expanded at the call site. JvmName sets the names that Java callers see.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

import android.os.Build

/**
 * 运行大于或等于某个版本的SDK
 */
@JvmName("runOnSdk")
inline fun runOnSdk(sdkInt: Int, up: () -> Unit, down: () -> Unit) {
    // The threshold is inclusive: with sdkInt 21, a device on 21 runs up and one on 20 runs down,
    // and exactly one block runs.
    if (Build.VERSION.SDK_INT >= sdkInt) up() else down()
}

/**
 * 如果SDK版本号大于或等于14, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi14")
inline fun ifApi14(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH, up, down)

/**
 * 如果SDK版本号大于或等于16, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi16")
inline fun ifApi16(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.JELLY_BEAN, up, down)

/**
 * 如果SDK版本号大于或等于17, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi17")
inline fun ifApi17(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.JELLY_BEAN_MR1, up, down)

/**
 * 如果SDK版本号大于或等于19, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi19")
inline fun ifApi19(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.KITKAT, up, down)

/**
 * 如果SDK版本号大于或等于21, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi21")
inline fun ifApi21(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.LOLLIPOP, up, down)

/**
 * 如果SDK版本号大于或等于23, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi23")
inline fun ifApi23(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.M, up, down)

/**
 * 如果SDK版本号大于或等于24, 执行up代码块, 否则执行down代码块
 */
@JvmName("ifApi24")
inline fun ifApi24(up: () -> Unit, down: () -> Unit) =
    runOnSdk(Build.VERSION_CODES.N, up, down)
