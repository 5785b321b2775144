package com.selravel.facemaker.app.util

import android.os.Environment
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The external storage root, without a trailing "/".
 */
fun getDirectoryPath(): String = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/')

/**
 * Total bytes of the files under folder (0 when it does not exist).
 */
fun getFolderSize(folder: File): Long {
    val children = folder.listFiles() ?: return if (folder.isFile) folder.length() else 0L
    return children.sumOf { if (it.isDirectory) getFolderSize(it) else it.length() }
}

/**
 * Bytes as text with two decimals, e.g. "12.30MB".
 */
fun getFormatSize(size: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = size.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    if (unit == 0) return "${size}B"
    return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[unit]
}
