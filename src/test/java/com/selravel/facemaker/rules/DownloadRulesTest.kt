package com.selravel.facemaker.rules

import com.selraren.mobile.jmvclibrary.http.download.CancelDownloadException
import com.selraren.mobile.jmvclibrary.http.progress.ProgressBodies
import com.selraren.mobile.jmvclibrary.http.progress.ProgressCallback
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.Host
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.AppVersionInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.download.DownloadModel
import com.selravel.facemaker.model.download.DownloadStatus
import com.selravel.facemaker.model.download.DownloadTask
import com.selravel.facemaker.model.download.OnDownloadStatusChangeListener
import com.selravel.facemaker.model.version.GetAppVersionRequester
import com.selravel.facemaker.waitUntil
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

/** DownloadModel over the library DownloadTask, fetching the update APK the version check names. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {

    @Before
    fun setUp() = Host.setUp()

    private class Events : OnDownloadStatusChangeListener {
        val failures = ArrayList<Exception>()
        var finished: File? = null
        override fun onStart() {}
        override fun onDownloading(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {}
        override fun onFinished(file: File) { finished = file }
        override fun onFailed(e: Exception) { failures += e }
    }

    @Test
    fun downloadsCancelReportsOnceAndAPartialFileResumes() {
        val downloads = app.getModel(DownloadModel::class.java)
        val apkDir = app.getModel(SDModel::class.java).apkPath
        val url = answer<AppVersionInfo> { GetAppVersionRequester(it).execute() }.t!!.appUrl
        val served = URL(url).readBytes()

        // A whole download (the server sends Content-Length).
        val whole = Events()
        downloads.downloadFile(url, "whole.apk", apkDir, whole)
        waitUntil { whole.finished != null }
        assertArrayEquals(served, whole.finished!!.readBytes())
        // Asked for again, the file on disk is reported finished at once.
        val again = Events()
        downloads.downloadFile(url, "whole.apk", apkDir, again)
        assertEquals(whole.finished, again.finished)

        // Cancelled at once; meanwhile a partial temp file is left as an interrupted run leaves it.
        val cancelled = Events()
        val taskId = downloads.downloadFile(url, "part.apk", apkDir, cancelled)
        // A launch after one cut off mid-download reads its saved running task back as not running.
        assertFalse(DownloadModel().apply { onModelCreate(app) }.isDownloading())
        downloads.stopDownload(taskId)
        Thread.sleep(500)
        val part = served.size / 3
        File(app.getModel(SDModel::class.java).tempPath + taskId + ".tmp").writeBytes(served.copyOf(part))
        waitUntil { cancelled.failures.isNotEmpty() }
        val settle = System.currentTimeMillis() + 300
        waitUntil { System.currentTimeMillis() > settle }
        assertEquals(1, cancelled.failures.size)
        assertTrue(cancelled.failures[0] is CancelDownloadException)
        assertFalse(File(apkDir + "part.apk").exists())

        // The saved task (no no-arg constructor, an enum) reads back paused at the partial length.
        val saved = app.getModel(SettingCacheModel::class.java)
            .getList("DownloadModel_taskList", DownloadTask::class.java).single { it.taskId == taskId }
        assertEquals(listOf(url, apkDir + "part.apk", DownloadStatus.PAUSED, part.toLong()),
            listOf(saved.url, saved.filePath, saved.status, saved.startPoint))

        // Started again: it asks for the rest (Range) and ends with the served bytes.
        val resumed = Events()
        downloads.downloadFile(url, "part.apk", apkDir, resumed)
        waitUntil { resumed.finished != null }
        assertArrayEquals(served, resumed.finished!!.readBytes())
        assertTrue(resumed.failures.isEmpty())
    }

    @Test
    fun aWrappedBodyClosedBeforeItIsReadReleasesTheBodyItWraps() {
        var released = false
        val source = object : ForwardingSource(Buffer()) { override fun close() { released = true } }
        val progress = object : ProgressCallback(100) {
            override fun onProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {}
            override fun onFailed(e: Exception?) {}
        }
        ProgressBodies.wrapResponseBody(ResponseBody.create(null, 0, Okio.buffer(source)), progress).close()
        assertTrue(released)
    }
}
