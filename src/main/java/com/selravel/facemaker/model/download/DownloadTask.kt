/*
 * Holds a parcelable download record (URL, final and temporary paths, progress, status, resume
 * offset) and can check that resume offset against a temporary file on disk before a download
 * restarts.
 */
package com.selravel.facemaker.model.download

import android.annotation.SuppressLint
import android.os.Parcelable

import com.selravel.facemaker.model.getTargetFileSize

import java.io.File

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class DownloadTask(var taskId: String,
                        var url: String,
                        var filePath: String,
                        var tmpFilePath: String,
                        var progress: Float = 0f,
                        var status: DownloadStatus,
                        var startPoint: Long
) : Parcelable {
    /** 同步下载状态，方便重新启动下载 */
    fun syncTaskStatus(tempFilePath: String) {
        //1. 如果临时文件不存在，直接重设起始点为0
        val tmpFile = File(tempFilePath)
        if (!tmpFile.exists()) {
            startPoint = 0
            return
        }
        //2. 如果临时文件大小和任务记录的起始点不等，则不能继续之前的位置，直接重设为0
        val tmpFileSize = getTargetFileSize(tempFilePath)
        // Resuming is valid only when the temp file holds exactly startPoint bytes; e.g.
        // startPoint 4096 with a 2048-byte file resets to 0.
        if (tmpFileSize != startPoint) startPoint = 0
    }
}
