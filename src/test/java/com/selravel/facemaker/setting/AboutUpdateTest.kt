/*
 * Tests the About screen and the in-app update flow against StandInServer, whose JSON data is read
 * and changed in place through reflection. Each test first opens the About screen, then the update
 * screen that the version check starts. The tests then check the notes shown, the download into
 * SDModel's apkPath and the install intent. Partial downloads live in a temp file whose name
 * depends on the download URL and the target apk path. A test that changes the served version,
 * stops the server or adds a slow HTTP context must restore it in a finally block, because later
 * steps and other tests depend on it.
 */
package com.selravel.facemaker.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.utils.Md5Util
import com.selravel.facemaker.Host
import com.sun.net.httpserver.HttpServer
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.stub.server.StandInServer
import com.selravel.facemaker.ui.setting.AboutUsActivity
import com.selravel.facemaker.ui.setting.AppUpdateActivity
import com.selravel.facemaker.ui.setting.SettingActivity
import com.selravel.facemaker.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipFile

/** About and the app update against the stand-in's version (1.2.0, code 13; the app is 1.1.1, code 12). */
@RunWith(RobolectricTestRunner::class)
class AboutUpdateTest {

    /**
     * Read again on each access, so a put on this object changes what the version check sees on
     * its next request.
     */
    private val version get() = standInData().getJSONObject("version")
    /**
     * The expected target of a 1.2.0 download; its name uses underscores in the version, unlike
     * the older file written in the second test.
     */
    private val apk get() = File(app.getModel(SDModel::class.java).apkPath, app.getString(R.string.app_name) + "_v_1_2_0.apk")

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun aboutShowsTheVersionChecksForUpdatesAndOpensEachLink() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.setting_about_us).performClick()
        // start() builds the activity that the About click asked for, passing its intent along.
        val about = start(shadowOf(app).nextStartedActivity)
        assertEquals("Version 1.1.1", about.findViewById<TextView>(R.id.current_version).text.toString())

        // The server still offers the installed version: only the toast.
        val published = version.getInt("versionCode")
        try {
            // 12 equals the installed version code, so the check must end in the newest-version
            // toast and start no activity.
            version.put("versionCode", 12)
            about.findViewById<View>(R.id.check_update).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.newest_version) }
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            version.put("versionCode", published)
        }
        // A newer one is published; a double tap asks once and opens the update screen once.
        about.findViewById<View>(R.id.check_update).performClick()
        // Two clicks before any answer arrives: the next two asserts need exactly one started
        // AppUpdateActivity and nothing after it.
        about.findViewById<View>(R.id.check_update).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)

        about.findViewById<View>(R.id.open_source_support).performClick()
        val list = start(shadowOf(app).nextStartedActivity).findViewById<RecyclerView>(R.id.recycler_view)
        val links = app.resources.getStringArray(R.array.openSourceSupport).toList()
        val adapter = list.adapter!!
        // The list is never laid out, so each row is made by creating and binding a holder by
        // hand; the intents collected in position order must equal the resource array in the same
        // order.
        val opened = (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<View>(R.id.title).performClick()
            shadowOf(app).nextStartedActivity.also {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(setOf(Intent.CATEGORY_BROWSABLE), it.categories)
            }.dataString
        }
        assertEquals(links, opened)
    }

    @Test
    fun updateShowsTheNotesDownloadsTheApkThenInstallsIt() {
        // An older package with a different version in its name; after the check the folder must
        // be empty, which also proves the 1.2.0 apk is not there yet.
        File(apk.parentFile, app.getString(R.string.app_name) + "_v_1.1.0.apk").writeText("old")
        val update = openUpdate()
        // The check removed the older package.
        assertEquals(listOf<String>(), apk.parentFile!!.list()!!.toList())
        assertEquals(app.getString(R.string.version_title, "1.2.0"), text(update, R.id.version_title))
        assertEquals(version.getString("updateContent"), text(update, R.id.update_description))
        assertEquals(app.getString(R.string.current_version, "1.1.1"), text(update, R.id.current_version))

        update.findViewById<View>(R.id.update_yes).performClick()
        assertEquals(app.getString(R.string.update_downloading), text(update, R.id.version_title))
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.download_layout).visibility)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(apk.name, install.data!!.lastPathSegment)
        // The download is checked by content, through the zip's README entry, and by length
        // against a fresh fetch from the server.
        assertEquals("FaceMaker 1.2.0 (13) stand-in package\n",
            ZipFile(apk).use { zip -> zip.getInputStream(zip.getEntry("README.txt")).readBytes().toString(Charsets.UTF_8) })
        assertEquals(served().size.toLong(), apk.length())
    }

    @Test
    fun cancelAndFailedDownloadsCloseTheScreenThenTheNextOneResumesWithWholeFileProgress() {
        val cancelled = openUpdate()
        cancelled.findViewById<View>(R.id.update_yes).performClick()
        assertTrue(cancelled.findViewById<View>(R.id.update_cancel).isShown)
        cancelled.findViewById<View>(R.id.update_cancel).performClick()
        waitUntil { cancelled.isFinishing }
        assertEquals(app.getString(R.string.update_canceled), ShadowToast.getTextOfLatestToast())

        // Half the file is on disk when a download fails: that is kept for the next one.
        val served = served()
        // For example, a 100000-byte package leaves a 50000-byte temp file; that is the offset the
        // resumed request must ask for.
        val part = served.size / 2
        val url = Api.baseUrl + version.getString("appUrl")
        // The temp name is tempPath plus the MD5 of the full download URL joined to the apk path,
        // so it must be built the same way for the download code to find and resume it.
        val tmp = File(app.getModel(SDModel::class.java).tempPath + Md5Util.md5(url + apk.path) + ".tmp").apply { writeBytes(served.copyOf(part)) }
        // With the server stopped the download fails; start() in finally brings it back before the
        // slow context is added.
        StandInServer.stop()
        try {
            val failed = openUpdate()
            failed.findViewById<View>(R.id.update_yes).performClick()
            waitUntil { failed.isFinishing }
            assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
        } finally {
            StandInServer.start()
        }

        // The rest comes in two parts, the second 200 ms later, so a progress event falls between.
        val gate = CountDownLatch(1)
        // The HttpServer is taken from StandInServer's private static field so that a slower
        // handler can be added for the package path.
        val http = StandInServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(null) as HttpServer
        val slow = http.createContext("/" + version.getString("appUrl")) { ex ->
            val rest = served.copyOfRange(ex.requestHeaders.getFirst("Range")!!.removePrefix("bytes=").trimEnd('-').toInt(), served.size)
            ex.sendResponseHeaders(206, rest.size.toLong())
            // It sends 8192 bytes, flushes, then blocks on the gate until the test lets the rest
            // through; the remaining half must therefore be longer than 8192 bytes.
            ex.responseBody.use { it.write(rest, 0, 8192); it.flush(); gate.await(); it.write(rest, 8192, rest.size - 8192) }
        }
        try {
            val done = openUpdate()
            done.findViewById<View>(R.id.update_yes).performClick()
            // The temp file growing past the saved half shows that the new bytes are appended to
            // it rather than starting over.
            waitUntil { tmp.length() > part }
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            gate.countDown()
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            assertEquals(served.toList(), apk.readBytes().toList())
            val percent = done.findViewById<ProgressBar>(R.id.download_progress).progress
            // Progress counts the whole file: with 100000 bytes, 50000 kept and 8192 more
            // received, the bar shows 58, whereas progress over the remaining half alone would be
            // 16; the range also excludes 100.
            assertTrue("$percent", percent in 50..99)
        } finally {
            // Counting down again releases the handler thread if the test failed before the gate
            // opened.
            gate.countDown()
            http.removeContext(slow)
        }
    }

    /** The update screen as the version check opens it, with storage granted. */
    private fun openUpdate(): Activity {
        // Both storage permissions are granted before the check, so the update screen can go
        // straight to its download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        about.findViewById<View>(R.id.check_update).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return start(shadowOf(app).nextStartedActivity)
    }

    /**
     * Fetched fresh each time from the URL that the version currently advertises.
     */
    private fun served() = URL(Api.baseUrl + version.getString("appUrl")).readBytes()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}

/** The stand-in's data as it serves it now. */
fun standInData(): JSONObject =
    StandInServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(null) as JSONObject
