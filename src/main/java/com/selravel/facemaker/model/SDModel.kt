/*
 * Builds the app's storage folder layout under the path from getDirectoryPath(), creates each
 * folder and then notifies registered listeners. Every path field stays empty until init runs,
 * which onModelCreate triggers. Callers then build file names from those fields. init is public,
 * so calling it again rebuilds the paths, recreates missing folders and notifies listeners again.
 */
package com.selravel.facemaker.model

import android.app.Application
import com.bumptech.glide.load.engine.cache.DiskCache
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug
import com.selravel.facemaker.app.util.getDirectoryPath
import com.selravel.facemaker.app.util.getFolderSize
import com.selravel.facemaker.app.util.getFormatSize
import java.io.File
import java.util.UUID

private const val MAIN_DIR = "/FaceMaker/"
private const val TEMP_DIR = "temp/"
private const val FILE_DIR = "file/"
private const val APK_DIR = "apk/"
private const val KEEP_DIR = "${FILE_DIR}keep/"
private const val DIY_GIF_DIR = "${FILE_DIR}diy_gif/"
private const val SRC_GIF_DIR = "${FILE_DIR}src_gif/"
private const val DIY_EMOJ_DIR = "${FILE_DIR}diy_emoj/"
private const val GIF_FRAME_PARSE = "${FILE_DIR}frame_parse/"

/**
 * Returns -1 for a missing path so callers can tell it apart from an existing empty file, which
 * yields 0.
 */
fun getTargetFileSize(filePath: String): Long {
    val file = File(filePath)
    if (!file.exists()) {
        return -1
    }
    return file.length()
}

class SDModel : BaseModel() {

    /**
     * Every path ends with a separator, e.g. root + "file/keep/", so makeDirs treats each one as a
     * folder and the getters append names directly.
     */
    var rootPath = ""
        private set
    var tempPath = ""
        private set
    var filePath = ""
        private set
    var apkPath = ""
        private set
    var keepPath = ""
        private set
    var diyGifPath = ""
        private set
    var srcGifPath = ""
        private set
    var diyEmojPath = ""
        private set
    var gifFrameParsePath = ""
        private set

    override fun onModelCreate(application: Application?) {
        super.onModelCreate(application)
        init()
    }

    fun init() {
        rootPath = "${getDirectoryPath()}${MAIN_DIR}"
        tempPath = "$rootPath$TEMP_DIR"
        filePath = "$rootPath$FILE_DIR"
        apkPath = "$rootPath$APK_DIR"
        keepPath = "$rootPath$KEEP_DIR"
        diyGifPath = "$rootPath$DIY_GIF_DIR"
        srcGifPath = "$rootPath$SRC_GIF_DIR"
        diyEmojPath = "$rootPath$DIY_EMOJ_DIR"
        gifFrameParsePath = "$rootPath$GIF_FRAME_PARSE"

        // Folders are created before listeners are told, so a listener can write into any of these
        // paths at once; the Boolean from makeDirs is ignored here.
        makeDirs(rootPath, tempPath, filePath, apkPath, keepPath, diyGifPath, srcGifPath, diyEmojPath, gifFrameParsePath)
        for (onSdCardChangeListener in listeners) {
            onSdCardChangeListener.onChanged()
        }
    }

    @Synchronized
    private fun makeDirs(vararg filePaths: String?): Boolean {
        try {
            for (filePath in filePaths) {
                logDebug(TAG, TAG + "->makedirs()->filePath:" + filePath)
                // A null entry stops the loop and returns false, leaving later paths uncreated.
                if (filePath == null) {
                    return false
                }
                var path: String = filePath
                // a path not ending with a separator points to a file, so its parent directory is created
                if (!path.endsWith(File.separator)) {
                    path = path.substring(0, path.lastIndexOf(File.separatorChar))
                }
                val file = File(path)
                if (!file.exists()) {
                    file.mkdirs()
                }
                else if (file.isFile) {
                    file.delete()
                    file.mkdirs()
                }
            }
            return true
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun getTempFilePath(fileName: String): String {
        return "$tempPath$fileName"
    }

    fun getGlideCacheSize(): String {
        return try {
            // Measures the folder that Glide's default disk cache uses inside the app cache dir;
            // any failure yields an empty string instead of a size.
            val cacheSize = getFolderSize(File(context.cacheDir.toString() + "/" + DiskCache.Factory.DEFAULT_DISK_CACHE_DIR))
            getFormatSize(cacheSize)
        }
        catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getDiyEmojFilePath(): String {
        // Each call picks a new random name such as <uuid>.png, so repeated calls do not collide;
        // no file is created here.
        return "$diyEmojPath${UUID.randomUUID()}.png"
    }

    /**
     * Listeners fire in registration order on each init; adding one twice makes it fire twice, and
     * unregister removes a single entry.
     */
    private val listeners = arrayListOf<OnSdCardChangeListener>()
    interface OnSdCardChangeListener {
        fun onChanged()
    }

    fun registerOnSdCardChangeListener(listener: OnSdCardChangeListener) {
        listeners.add(listener)
    }

    fun unregisterOnSdCardChangeListener(listener: OnSdCardChangeListener) {
        listeners.remove(listener)
    }
}
