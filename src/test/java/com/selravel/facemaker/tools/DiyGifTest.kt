/*
 * Tests the DIY GIF flow end to end: importing GIFs through the picker, making a captioned GIF in
 * the editor, and deleting the source. Picked files are fed back through receiveResult as content
 * URIs. Only a valid source is copied under SDModel's srcGifPath. The source then opens its made
 * list, whose confirm dialog starts MadeDiyGifActivity. Building there adds a row to that made
 * list, which is then decoded with Gif and compared frame by frame with the source. Native
 * graphics mode is used so that real bitmaps are drawn.
 */
package com.selravel.facemaker.tools

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.utils.Md5Util
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.diy.content
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.tools.diygif.DiyGifListActivity
import com.selravel.facemaker.ui.tools.diygif.DiyGifMadeListActivity
import com.selravel.facemaker.ui.tools.diygif.made.MadeDiyGifActivity
import com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import javax.imageio.ImageIO

/** DIY GIF: import sources through the picker, make a captioned GIF from one, delete it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiyGifTest {

    @Before
    fun setUp() = Host.setUp()

    /**
     * An all-black square GIF of the given side, written by ImageIO.
     */
    private fun square(size: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "gif", it)
    }.toByteArray()

    /**
     * Clicks OK on the latest AlertDialog, then drains the main looper so the work that the click
     * posted runs before the next step.
     */
    private fun yes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun importsGifsMakesACaptionedOneAndDeletesTheSource() {
        // The list gets its tool as the "data" extra.
        val list = Robolectric.buildActivity(DiyGifListActivity::class.java, Intent(app, DiyGifListActivity::class.java)
            .putExtra("data", ToolsInfo("tool_gif_diy", "DIY动图", toolType = 2))).setup().get()
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        list.findViewById<TopBar>(R.id.top_bar).findViewWithTag<View>("import_gif").performClick()
        val pick = shadowOf(app).nextStartedActivity
        assertEquals("image/gif", pick.type)

        // Picked: the "shake" template (16 frames), a 32 px GIF and one over 30 MB; the last two are turned away.
        val dir = File(app.cacheDir, "picked").apply { mkdirs() }
        val shake = File(dir, "shake.gif").apply { writeBytes(URL(Api.baseUrl + "img/tpl_shake.gif").readBytes()) }
        val small = File(dir, "small.gif").apply { writeBytes(square(32)) }
        // A 100 px GIF padded with setLength to 31 MiB (31 shl 20 = 32505856 bytes), which is past
        // the 30 MB limit though its size in pixels passes.
        val large = File(dir, "large.gif").apply { writeBytes(square(100)); RandomAccessFile(this, "rw").use { it.setLength(31L shl 20) } }
        val picked = ClipData.newRawUri("", content(shake)).apply {
            addItem(ClipData.Item(content(small))); addItem(ClipData.Item(content(large)))
        }
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // One toast per refused file: the 32 px GIF fails the 64 px minimum and the large one the
        // size limit.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("GIF图片的宽高需不小于64px，大小不超过30.0M", ShadowToast.getTextOfLatestToast())
        waitUntil { grid.adapter!!.itemCount == 1 }
        // The copy is named after srcGifPath, an underscore and the MD5 of the source URI's
        // string, with a .gif ending; its bytes must equal the picked file.
        val copy = File(app.getModel(SDModel::class.java).srcGifPath + "_" + Md5Util.md5(content(shake).toString()) + ".gif")
        assertArrayEquals(shake.readBytes(), copy.readBytes())
        assertEquals(listOf(copy.path), sources().map { it.uri })

        // The source opens its (empty) made list, which offers the editor.
        grid.layoutNow()
        grid.getChildAt(0).findViewById<View>(R.id.image_view).performClick()
        val madeList = Robolectric.buildActivity(DiyGifMadeListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        yes()
        val editor = Robolectric.buildActivity(MadeDiyGifActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val frames = editor.findViewById<SeekBar>(R.id.frame_seek_bar)
        // The 16 template frames give a seek bar running from 0 to 15.
        waitUntil { frames.max == 15 }

        val listBar = editor.findViewById<View>(R.id.split_list_view).findViewById<TopBar>(R.id.top_bar)
        listBar.findViewWithTag<View>("build_gif").performClick()
        assertEquals("您还没有设置任何字幕数据", ShadowToast.getTextOfLatestToast())
        val panel = editor.findViewById<View>(R.id.split_create_view)
        // The list bar's first child opens the caption panel.
        listBar.getChildAt(0).performClick()
        fun save(start: String, end: String) {
            panel.findViewById<EditText>(R.id.start_frame_edit).setText(start)
            panel.findViewById<EditText>(R.id.end_frame_edit).setText(end)
            panel.findViewById<EditText>(R.id.split_content).setText("不要")
            panel.findViewById<TopBar>(R.id.top_bar).findViewWithTag<View>("save_split").performClick()
        }
        waitUntil { panel.visibility == View.VISIBLE }
        // A caption whose start equals its end is refused with a toast.
        save("8", "8")
        assertEquals("起点要小于终点", ShadowToast.getTextOfLatestToast())
        save("1", "8")
        waitUntil { panel.visibility == View.INVISIBLE }
        listBar.findViewWithTag<View>("build_gif").performClick()
        val made = madeList.findViewById<RecyclerView>(R.id.recycler_view)
        // Building can take a while, so the wait is 60 s; the result appears in the made list
        // opened earlier, after the editor has finished.
        waitUntil(60_000) { made.adapter!!.itemCount == 1 }
        assertTrue(editor.isFinishing)
        assertEquals("正在生成表情: 100%", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message)

        // The made GIF: the source's 16 frames, looping, the caption on frames 0..7 (1..8 as shown).
        val info = (made.adapter as GifMadeListAdapter).data[0]
        made.layoutNow()
        assertEquals(listOf("不要"), made.texts(R.id.gif_first_text))
        Gif(File(info.filePath!!).readBytes()).assertCaptioned(Gif(shake.readBytes()), 0..7)

        // Deleting the source drops its row, its copy and its grid cell.
        grid.getChildAt(0).findViewById<View>(R.id.image_view).performLongClick()
        yes()
        waitUntil { grid.adapter!!.itemCount == 0 }
        assertFalse(copy.exists())
        assertEquals(0, sources().size)
    }
}
