package com.selravel.facemaker.tools

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.tools.gif.GifListActivity
import com.selravel.facemaker.ui.tools.gif.GifMadeListActivity
import com.selravel.facemaker.ui.tools.gif.dialog.MakeGifDialog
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 13: GIF templates -> a template's made list -> make a captioned GIF -> share / collect. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifTemplatesTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun templateOpensItsMadeListAndMakesACaptionedLoopingGif() {
        val tool = ToolsInfo("tool_gif_template", "GIF模板", toolType = 1)
        val list = Robolectric.buildActivity(GifListActivity::class.java,
            Intent(app, GifListActivity::class.java).putExtra("data", tool)).setup().get()
        assertEquals("GIF模板", list.findViewById<TopBar>(R.id.top_bar).title)
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { grid.adapter!!.itemCount == 2 }
        grid.layoutNow()
        assertEquals(listOf("点头", "摇头"), grid.texts(R.id.gif_template_title))

        grid.getChildAt(0).findViewById<View>(R.id.image_view).performClick()
        val madeIntent = shadowOf(app).nextStartedActivity
        val template = madeIntent.getSerializableExtra("info") as GifTemplateInfo
        val made = Robolectric.buildActivity(GifMadeListActivity::class.java, madeIntent).setup().get()
        assertEquals("简介:一个劲地点头", made.findViewById<TextView>(R.id.gif_desc).text.toString())
        val madeGrid = made.findViewById<RecyclerView>(R.id.recycler_view)

        made.findViewById<View>(R.id.make_gif_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MakeGifDialog
        val fields = dialog.findViewById<android.view.ViewGroup>(R.id.split_container).let { c ->
            (0 until c.childCount).map { c.getChildAt(it).findViewById<EditText>(R.id.template_split_text) }
        }
        assertEquals(listOf("好的", "没问题"), fields.map { it.text.toString() })
        fields[0].setText("收到")
        (fields[1].parent as View).findViewById<View>(R.id.ic_clear).performClick()   // second caption left empty
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals("请等待图片生成完毕", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        waitUntil(60_000) { madeGrid.adapter!!.itemCount == 1 }
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.build_progress).progress)

        // The file written: all 12 template frames, 200x200, looping; captions on frames 0..5 only.
        val info = (madeGrid.adapter as com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter).data[0]
        val file = File(info.filePath!!)
        assertEquals(File(app.getModel(SDModel::class.java).diyGifPath), file.parentFile)
        assertTrue(file.name.startsWith("diy_tpl_nod_"))
        val source = Gif.read(java.net.URL(template.url).readBytes())
        val out = Gif.read(file.readBytes())
        assertEquals(12, out.frames.size)
        assertEquals(200 to 200, out.width to out.height)
        assertTrue(out.loops)
        for (i in 0 until 12) {
            val changed = Gif.changed(source.frames[i], out.frames[i])
            if (i <= 5) assertTrue("frame $i captioned", changed.bottom > 100 && changed.top == 0)
            else assertEquals("frame $i plain", 0, changed.bottom + changed.top)
        }
        madeGrid.layoutNow()
        assertEquals(listOf("收到"), madeGrid.texts(R.id.gif_first_text))

        // The share dialog opens on the new GIF; collecting it records its path.
        waitUntil { ShadowDialog.getLatestDialog() is EmojShareDialog }
        val share = ShadowDialog.getLatestDialog() as EmojShareDialog
        val buttons = share.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { buttons.layoutNow(); buttons.childCount > 0 }
        buttons.getChildAt(buttons.childCount - 1).findViewById<View>(R.id.icon_text_view).performClick()
        waitUntil { collected() == listOf(file.path) }

        // Opened again, the made list comes from the cache.
        val again = Robolectric.buildActivity(GifMadeListActivity::class.java, madeIntent).setup().get()
        assertEquals(listOf(info), (again.findViewById<RecyclerView>(R.id.recycler_view).adapter
                as com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter).data)
    }

    @Test
    fun madeListWithoutATemplateToastsAndCloses() {
        val made = Robolectric.buildActivity(GifMadeListActivity::class.java).setup().get()
        assertEquals("gif图片获取失败", ShadowToast.getTextOfLatestToast())
        assertTrue(made.isFinishing)
    }
}
