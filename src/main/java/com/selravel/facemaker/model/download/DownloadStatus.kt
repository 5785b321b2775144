/*
 * Lifecycle states of a saved download task; a failed download is also stored as PAUSED.
 */
package com.selravel.facemaker.model.download

enum class DownloadStatus {
    /** 正在下载 */
    DOWNLOADING,
    /** 下载完成 */
    FINISHED,
    /** 暂停状态 */
    PAUSED
}
