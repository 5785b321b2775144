/*
 * Fetches version info from the server through GetAppVersionRequester, caches it, and decides
 * whether to open the update screen; it can also download the new package and open it for
 * installation. checkUpdate(callback) blocks overlapping requests with isRequesting, then stores
 * the result and deletes every other file in the apk directory before passing the outcome to the
 * caller's callback. startDownload first tries install() on a file already present; otherwise it
 * starts a DownloadModel task and forwards each status event to the registered OnAppUpdateListener
 * objects. taskId and isDownloading are cleared when the task finishes or fails. getFileName,
 * startDownload and the old-file cleanup all dereference appVersionInfo, so a successful check
 * must come first.
 */
package com.selravel.facemaker.model.version

import android.content.Context
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.IntentUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.AppVersionInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.download.DownloadModel
import com.selravel.facemaker.model.download.OnDownloadStatusChangeListener
import com.selravel.facemaker.ui.setting.startAppUpdateActivity
import java.io.File
import java.util.ArrayList

class AppVersionModel : BaseModel() {

    private val sdModel: SDModel by bindModel(SDModel::class.java)

    private val downloadModel: DownloadModel by bindModel(DownloadModel::class.java)

    /**
     * True from sending the version request until its finish handler runs; a check made in that
     * window gets code -1 at once.
     */
    private var isRequesting = false

    /**
     * 当前的下载任务id，如果当前没有下载任务，则为null
     */
    private var taskId: String? = null

    /**
     * Stays null until the first successful request; the methods that use !! on it cannot run
     * before then.
     */
    private var appVersionInfo: AppVersionInfo? = null

    val versionName: String?
        get() = appVersionInfo?.versionName

    val description: String?
        get() = appVersionInfo?.updateContent

    /**
     * Set by startDownload and cleared only in the task's onFinished or onFailed.
     */
    var isDownloading = false

    /**
     * Events go to listeners in registration order; a listener added twice is called twice, and
     * unregistering removes one entry.
     */
    private val listeners = ArrayList<OnAppUpdateListener>()

    interface OnAppUpdateListener {
        fun onStart()

        fun onDownloading(numBytes: Long, totalBytes: Long, percentHundred: Float, speed: Float)

        fun onFailed(e: Exception)

        fun onFinished(file: File)
    }

    fun registerOnAppUpdateListener(listener: OnAppUpdateListener) {
        listeners.add(listener)
    }

    fun unregisterOnAppUpdateListener(listener: OnAppUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * 删除安装包目录中除当前版本安装包以外的文件
     */
    private fun judgeAndRemoveOldApk() {
        val scanDir = File(sdModel.apkPath)
        if (scanDir.exists()) {
            // For example, versionName "1.2.3" gives "<app_name>_v_1_2_3.apk", the only file kept.
            val versionSuffix = appVersionInfo!!.versionName.replace(".", "_")
            val newApkFileName = "${context.getString(R.string.app_name)}_v_$versionSuffix.apk"
            // listFiles returns null if the directory cannot be read, and then nothing is deleted.
            val files = scanDir.listFiles()?.filter {
                it.name != newApkFileName
            }

            files?.forEach {
                it.delete()
            }
        }
    }

    fun autoCheckUpdate(context: Context) {
        // Failures are ignored here; the update screen opens only when a newer version was found.
        checkUpdate(OnHttpResult<AppVersionInfo>()
                .onResultSuccess { _ ->
                    if (hasNewVersion()) startAppUpdateActivity(context)
                }
                .onResultFailed { _ -> })
    }

    fun checkUpdate(context: Context) {
        // Cached info is reused without a new request; a request is made only when no newer
        // version is known yet.
        if (hasNewVersion()) startAppUpdateActivity(context)
        else {
            checkUpdate(OnHttpResult<AppVersionInfo>()
                    .onResultSuccess { _ ->
                        if (hasNewVersion()) {
                            startAppUpdateActivity(context)
                        } else {
                            ToastUtils.showToast(R.string.newest_version)
                        }
                    })
        }
    }

    private fun checkUpdate(requestCallback: ResultCallback<AppVersionInfo>) {
        if (isRequesting) {
            // Instead of a second request, the caller gets code -1, null data and the
            // checking_update message.
            requestCallback.onResult(-1
                    , null
                    , context.getString(R.string.checking_update))
            return
        }
        isRequesting = true
        GetAppVersionRequester(OnHttpResult<AppVersionInfo>()
                .onResultSuccess {
                    appVersionInfo = it.t!!
                    judgeAndRemoveOldApk()
                }
                .onResultFailed { }
                .onHandleFinish {
                    // The flag is reset before notifying, so the caller's callback may start a new
                    // check.
                    isRequesting = false
                    requestCallback.onResult(it.code, it.t, it.msg)
                }).execute()
    }

    /**
     * True only once info is loaded and its versionCode is above 12, e.g. 13 gives true and 12
     * gives false.
     */
    fun hasNewVersion(): Boolean = appVersionInfo != null && 12 < appVersionInfo!!.versionCode

    fun install(): Boolean {
        val filePath = getFilePath()
        // The path is joined without a separator, so apkPath is expected to end with one.
        val file = File(filePath)
        if (file.exists()) {
            openFile(context, filePath)
            return true
        }
        return false
    }

    fun startDownload() {
        // A package already on disk is opened instead of being downloaded again.
        if (install()) {
            return
        }
        isDownloading = true
        taskId = downloadModel.downloadFile(appVersionInfo!!.appUrl
                , getFileName()
                , sdModel.apkPath
                , object : OnDownloadStatusChangeListener {
            override fun onStart() {
                listeners.forEach { it.onStart() }
            }

            override fun onDownloading(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
                // DownloadModel reports a fraction, and listeners get it scaled, e.g. 0.42 becomes
                // 42.0.
                listeners.forEach { it.onDownloading(numBytes, totalBytes, percent * 100, speed) }
            }

            override fun onFinished(file: File) {
                isDownloading = false
                // Clearing the id means a later cancelDownload only logs rather than stopping a
                // finished task.
                taskId = null
                listeners.forEach { it.onFinished(file) }
            }

            override fun onFailed(e: Exception) {
                isDownloading = false
                taskId = null
                listeners.forEach { it.onFailed(e) }
            }

        })
    }

    fun cancelDownload() {
        taskId?.let {
            // The listener stays registered: the CancelDownloadException it receives ends the task.
            downloadModel.stopDownload(it)
        } ?: logDebug(TAG, "当前没有下载任务")
    }

    /**
     * 打开文件
     */
    private fun openFile(context: Context, path: String) {
        context.startActivity(IntentUtils.getOpenFileIntent(context, path))
    }

    private fun getFileName(): String {
        // Must build the same name that judgeAndRemoveOldApk keeps, or the next check would delete
        // the downloaded package.
        val versionSuffix = appVersionInfo!!.versionName.replace(".", "_")
        return "${context.getString(R.string.app_name)}_v_$versionSuffix.apk"
    }

    private fun getFilePath(): String {
        return "${sdModel.apkPath}${getFileName()}"
    }

}
