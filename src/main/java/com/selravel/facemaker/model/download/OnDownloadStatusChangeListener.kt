package com.selravel.facemaker.model.download

import java.io.File

/**
 * Progress callbacks for one download. numBytes is counted against totalBytes.
 */
interface OnDownloadStatusChangeListener {
    /**
     * 下载开始
     */
    fun onStart()

    /**
     * 下载中
     * @param numBytes 文件当前下载量
     * @param totalBytes 目标文件总大小
     * @param percent 百分比
     * @param speed 下载速率
     */
    fun onDownloading(numBytes: Long, totalBytes: Long, percent: Float, speed: Float)

    /**
     * 下载完成
     * @param file 目标文件
     */
    fun onFinished(file: File)

    /**
     * 下载失败
     * @param e 异常
     */
    fun onFailed(e: Exception)
}
