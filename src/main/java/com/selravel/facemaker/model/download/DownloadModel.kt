/*
 * Downloads files into a temp file and renames it to the target path on completion, keeping
 * per-task state across launches. Each task is keyed by the MD5 of its URL plus full target path,
 * and its DownloadTask record lives in downloadTaskMap and is saved as a list through
 * SettingCacheModel on each status change. While a download runs, requesterMap holds its HTTP task
 * and listenerMap holds the caller's listener, and both entries are cleared on finish or failure.
 * Progress from the HTTP task is shifted by the resume offset so that callers see figures for the
 * whole file.
 */
package com.selravel.facemaker.model.download

import android.app.Application
import android.text.TextUtils
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.download.DownloadTask as HttpDownloadTask
import com.selraren.mobile.jmvclibrary.http.progress.ProgressCallback
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.Md5Util
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.model.SDModel
import java.io.File

class DownloadModel : BaseModel() {

    private val sdModel by bindModel(SDModel::class.java)

    private val appSettingManager by bindModel(SettingCacheModel::class.java)

    /**
     * At most one listener per task id; a second downloadFile for a task that is still running
     * throws when it tries to register, before any new request starts.
     */
    private val listenerMap = HashMap<String, OnDownloadStatusChangeListener>()

    private val downloadTaskMap = HashMap<String, DownloadTask>()

    private val requesterMap = HashMap<String, HttpDownloadTask>()

    override fun onModelCreate(application: Application?) {
        super.onModelCreate(application)
        // This key must match the one in saveTaskList, so tasks saved in an earlier launch can
        // resume. A task still marked DOWNLOADING was cut off with that launch, so it reads back
        // as PAUSED.
        appSettingManager.getList<DownloadTask>("${DownloadModel::class.java.simpleName}_taskList", DownloadTask::class.java).forEach {
            if (it.status == DownloadStatus.DOWNLOADING) it.status = DownloadStatus.PAUSED
            downloadTaskMap[it.taskId] = it
        }
    }

    /**
     * 下载一个文件，string返回tag，表示回调的tag
     * @param fileUrl 需要下载的文件url
     * @param fileName 下载的文件名称
     * @param filePath 下载的文件组成路径，可为空串
     * @param listener 需要注册的监听器
     * @return tag 返回这次下载的tag
     */
    fun downloadFile(fileUrl: String, fileName: String, filePath: String = "", listener: OnDownloadStatusChangeListener): String {
        // 此处的filePath为显示的路径而非下载临时路径，这里需要记录相关下载临时的文件
        val fullPath = if (TextUtils.isEmpty(filePath)) {
            // An empty filePath joins sdModel.filePath and fileName with no separator added;
            // otherwise filePath "a/b" with name "x.gif" gives "a/b/x.gif", and "a/b/" gives the
            // same path without a doubled slash.
            sdModel.filePath + fileName
        } else {
            if (filePath.endsWith("/")) {
                filePath + fileName
            } else {
                "$filePath/$fileName"
            }
        }
        // The same URL saved to the same path always maps to the same id, so a repeat call finds
        // its earlier record and reuses the temp file named after that id.
        val taskId = Md5Util.md5(fileUrl + fullPath)
        var downloadTaskInfo = downloadTaskMap[taskId]
        val tmpPath = sdModel.tempPath + taskId + ".tmp"
        if (downloadTaskInfo == null) {
            // A new task starts at byte 0 and is saved as DOWNLOADING before the request starts.
            downloadTaskInfo = DownloadTask(taskId, fileUrl, fullPath, tmpPath, 0F, DownloadStatus.DOWNLOADING, 0L)
            downloadTaskMap[taskId] = downloadTaskInfo
            saveTaskList()
        } else {
            // 这里首先判断是否下载完成重新检查文件存在，如果都能存在，那么直接当下载完成处理，不存在即需要重新下载
            val downloadedFile = File(downloadTaskInfo.filePath)
            if (downloadedFile.exists()) {
                // 已经存在了，无需重新下载，直接处理
                downloadTaskInfo.status = DownloadStatus.FINISHED
                saveTaskList()
                // The file already exists, so no download starts and no listener is kept. It
                // reports full size with percent 1 and speed 0, then the finished file.
                listener.onStart()
                listener.onDownloading(downloadedFile.length(), downloadedFile.length(), 1F, 0F)
                listener.onFinished(downloadedFile)
                return taskId
            } else {
                downloadTaskInfo.status = DownloadStatus.DOWNLOADING
            }
        }
        // syncTaskStatus gets the temp path before startPoint is read, so the resume offset used
        // below comes from that call.
        downloadTaskInfo.syncTaskStatus(tmpPath)
        // Captured once, because the HTTP callback counts only bytes fetched after this offset;
        // resuming at 400 with a callback of 100 of 600 reports 500 of 1000, percent 0.5.
        val originStartPoint = downloadTaskInfo.startPoint
        val progressListener = object : OnDownloadProgressListener(taskId) {

            override fun onFailed(exception: Exception?) {
                val taskInfo = downloadTaskMap[tag]
                taskInfo?.run {
                    // A failed task is saved as PAUSED with the bytes already in its temp file, so
                    // a later call resumes from there.
                    status = DownloadStatus.PAUSED
                    startPoint = File(tmpFilePath).length()
                    saveTaskList()
                }
                // Clearing both maps lets a later downloadFile for this id register a listener
                // again without throwing.
                requesterMap.remove(tag)
                if (exception != null) {
                    listenerMap[tag]?.onFailed(exception)
                    listenerMap.remove(tag)
                } else {
                    listenerMap[tag]?.onFailed(Exception("下载失败，未知的错误"))
                    listenerMap.remove(tag)
                }
            }

            override fun onProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
                // A percent of 1 is taken as completion, so that final callback moves the file and
                // reports onFinished instead of onDownloading.
                if (percent < 1) {
                    val done = originStartPoint + numBytes
                    val total = originStartPoint + totalBytes
                    listenerMap[tag]?.onDownloading(done, total, done.toFloat() / total, speed)
                } else {
                    val taskInfo = downloadTaskMap[tag]
                    taskInfo?.run {
                        val targetFile = File(this.filePath)
                        // 下载完成后将临时文件移动为目标文件
                        val originFile = File(tmpPath)
                        originFile.renameTo(targetFile)
                        // Marked FINISHED with startPoint reset to 0, so a later call for the same
                        // id first checks whether the target file exists.
                        status = DownloadStatus.FINISHED
                        startPoint = 0L
                        saveTaskList()
                        // 到这里已经下载完成
                        listenerMap[tag]?.onFinished(targetFile)
                        listenerMap.remove(tag)
                        requesterMap.remove(tag)
                    }
                }
            }

        }
        val downloadTask = HttpDownloadTask(fileUrl, tmpPath, progressListener)
        registerOnDownloadStatusChangeListener(taskId, listener)
        requesterMap[taskId] = downloadTask
        downloadTask.startDownload(downloadTaskInfo.startPoint)
        return taskId
    }

    /**
     * Does nothing when no request is running for this id; the entry leaves requesterMap only
     * through the callbacks above.
     */
    fun stopDownload(taskId: String) {
        requesterMap[taskId]?.cancel()
    }

    /**
     * 是否正在下载，如果为true，点击提示需要等待下载完成
     */
    fun isDownloading(): Boolean {
        // Tasks loaded from the saved list are never DOWNLOADING (see onModelCreate).
        val downloadTask = downloadTaskMap.values.firstOrNull {
            it.status == DownloadStatus.DOWNLOADING
        }
        return downloadTask != null
    }

    private fun saveTaskList() {
        // Rewrites the whole list each time, finished tasks included, so a later call can find
        // their records and skip the download when the file is still present.
        appSettingManager.putList("${DownloadModel::class.java.simpleName}_taskList", ArrayList(downloadTaskMap.values))
    }

    private fun registerOnDownloadStatusChangeListener(taskId: String, listener: OnDownloadStatusChangeListener) {
        if (listenerMap.keys.contains(taskId)) {
            throw RuntimeException("已经存在taskId：$taskId")
        }
        listenerMap[taskId] = listener
    }

    /**
     * Only stops the callbacks; the download keeps running and its saved record keeps being
     * updated.
     */
    fun unregisterOnDownloadStatusChangeListener(taskId: String) {
        listenerMap.remove(taskId)
    }

    /**
     * Carries the task id as tag so that the handlers can look up their entries in the maps;
     * duration is passed unchanged to ProgressCallback.
     */
    abstract class OnDownloadProgressListener(var tag: String, duration: Int = 100): ProgressCallback(duration)
}
