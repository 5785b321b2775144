/*
 * View helpers: list a ViewGroup's children in index order, get the first or last child (null when
 * empty), draw a view into a bitmap, and ask the media scanner to index a file.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.view.ViewGroup

/**
 * Builds a new list on each read, so it shows the children as they are at that moment.
 */
val ViewGroup.children: List<View> get() = (0 until childCount).map { getChildAt(it) }

private inline fun <reified T : View> filterChildren(group: ViewGroup): List<T> {
    return group.children.filterIsInstance<T>()
}

fun ViewGroup.getFirstChild(): View? {
    if (childCount == 0) return null
    return getChildAt(0)
}

fun ViewGroup.getLastChild(): View? {
    if (childCount == 0) return null
    return getChildAt(childCount - 1)
}

/**
 * 截屏
 */
fun View.captureBitmap(): Bitmap {
    // Uses the view's current size, so a zero width or height makes createBitmap throw; RGB_565
    // stores no alpha.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    canvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
    this.draw(canvas)
    return bitmap
}


/**
 * 刷新系统相册, 将指定的图片加入
 * @param mimeType 文件类型
 */
fun Context.scanFile(filePath: String, mimeType: String? = "*/*") {
    // Declared first so the anonymous client below can refer to it.
    var connection: MediaScannerConnection? = null
    // noinspection ConstantConditions,MissingPermission
    connection = MediaScannerConnection(
        this,
        object : MediaScannerConnection.MediaScannerConnectionClient {

            override fun onMediaScannerConnected() {
                connection?.scanFile(filePath, mimeType)
            }

            override fun onScanCompleted(path: String?, uri: Uri?) {
                connection?.disconnect()
            }
        }
    )
    connection.connect()
}
