/*
 * Tests the debug tools on the settings screen: the GIF frame-parse export at each speed, and the
 * server switch together with the notice-reset button. Exported GIFs are checked with the JDK's
 * ImageIO reader rather than the app's own code. The model's asynchronous callbacks are turned
 * into plain values by a helper that blocks until each answer arrives. The server test clears the
 * stored server choice first, so it starts from the default selection each time.
 */
package com.selravel.facemaker.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.ui.setting.SettingActivity
import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/** The debug tools of the settings screen (the build is debuggable). */
@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {

    private val settings by lazy { Robolectric.buildActivity(SettingActivity::class.java).setup().get() }

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun frameParseExportsThePickedGifAtEachSpeed() {
        settings.findViewById<View>(R.id.gif_build).performClick()
        val parse = start(shadowOf(app).nextStartedActivity)
        val export = parse.findViewById<TopBar>(R.id.top_bar).findViewWithTag<View>("export")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Fetches a file from the server's path into cacheDir, named after the text following the
        // first slash, and returns it as the picker's result for the next started activity.
        fun pick(name: String) {
            val file = File(app.cacheDir, name.substringAfter('/')).apply { writeBytes(URL(Api.baseUrl + name).readBytes()) }
            parse.findViewById<View>(R.id.picker_btn).performClick()
            shadowOf(parse).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A picture that is no GIF is not taken.
        pick("img/haha.png")
        export.performClick()
        // The PNG was refused, so export still reports that no picture has been chosen.
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        pick("img/happy_fly.gif")

        // The stand-in's GIF has 8 frames. Speed -> frame delays (1/100 s) of the export: slower ones stretch the delay, faster ones drop frames.
        val expected = linkedMapOf("1/4速度" to List(8) { 32 }, "1/2速度" to List(8) { 16 },
            "正常" to List(8) { 8 }, "2倍速" to List(4) { 8 }, "4倍速" to List(2) { 8 })
        val folder = app.getModel(SDModel::class.java).gifFrameParsePath
        for ((speed, delays) in expected) {
            // The toast count before the click lets the wait below tell this export's toast apart
            // from the previous one.
            val before = ShadowToast.shownToastCount()
            export.performClick()
            val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.item_contain)
            (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == speed }.performClick()
            // The timeout is raised to 60 s because encoding runs once for each of the five
            // speeds.
            waitUntil(60_000) { ShadowToast.shownToastCount() > before }
            // The toast carries the output path after a fixed prefix; that path must lie under
            // gifFrameParsePath.
            val path = ShadowToast.getTextOfLatestToast().removePrefix("转换成功，路径为: ")
            assertTrue(path, path.startsWith(folder))
            assertEquals(speed, delays, frameDelays(File(path)))
        }
    }

    @Test
    fun serverSwitchIsWhatRequestersUseAndResetMarksNoticesUnread() {
        // The stored choice is wiped, so clicking the local server row is a real change rather
        // than the already-selected case.
        app.getSharedPreferences("app_server_config", 0).edit().clear().commit()
        settings.findViewById<View>(R.id.server_switch).performClick()
        val rows = start(shadowOf(app).nextStartedActivity).findViewById<ViewGroup>(R.id.item_contain)
        val local = Api.ServerConfig.SERVER_LOCAL.value
        // The rows list every ServerConfig value in enum order.
        assertEquals(Api.ServerConfig.values().map { it.value }, texts(rows))
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it as TextView).text == local }
        row.performClick()
        assertEquals("设置成功，3秒后程序将重新启动", ShadowToast.getTextOfLatestToast())
        assertEquals(Api.ServerConfig.SERVER_LOCAL, ServerSettingConfig.settingServerAddress)
        // Choosing a server ends in the process killing itself, which ShadowProcess records.
        waitUntil { ShadowProcess.wasKilled(Process.myPid()) }
        row.performClick()
        assertEquals("已经处于$local", ShadowToast.getTextOfLatestToast())

        // The notice comes from the server now chosen; read, then reset to unread.
        val config = app.getModel(ConfigModel::class.java)
        config.getHomeConfig()
        // The unread count is polled until the home config fetched from the newly chosen server
        // reports its one notice.
        waitUntil { result<Int> { config.getUnreadCount(it) } == 1 }
        val notice = result<List<NoticeInfo>> { config.listNotice(it) }!!.single()
        assertEquals("表情上新啦", notice.noticeTitle)
        result<NoticeInfo> { config.readNotice(notice, it) }
        assertEquals(0, result<Int> { config.getUnreadCount(it) })
        settings.findViewById<View>(R.id.clear_notice).performClick()
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast())
        waitUntil { result<Int> { config.getUnreadCount(it) } == 1 }
    }

    /** What an asynchronous model call reports, once it has. */
    private fun <T> result(call: (ResultCallback<T>) -> Unit): T? {
        val answer = AtomicReference<Result<T?>>()
        // Only the callback's second argument is kept. Wrapping it in Result makes a null answer
        // still count as arrived, because the reference is then non-null.
        call(ResultCallback { _, t, _ -> answer.set(Result.success(t)) })
        waitUntil { answer.get() != null }
        return answer.get().getOrNull()
    }

    /** Each frame's delay in 1/100 s, read by the JDK's own GIF reader. */
    private fun frameDelays(file: File): List<Int> {
        // getNumImages(true) scans the whole stream to count frames. Each frame's first
        // GraphicControlExtension gives its delayTime.
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        return ImageIO.createImageInputStream(file).use { stream ->
            reader.input = stream
            (0 until reader.getNumImages(true)).map {
                val tree = reader.getImageMetadata(it).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).getAttribute("delayTime").toInt()
            }
        }
    }
}
