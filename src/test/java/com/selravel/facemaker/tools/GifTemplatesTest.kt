/*
 * Walks the GIF template flow from end to end under Robolectric with native graphics. The template
 * list first loads against the test server address and shows its empty view. A pull-down after
 * Host.setUp then lists two templates. Tapping the first template's image starts the made-list
 * screen with that template in its intent. The make button there opens a dialog with one caption
 * field per split. After the captions are edited and confirmed, the test checks the written GIF
 * against the template's frames, collects it from the share dialog and reopens the screen.
 */
package com.selravel.facemaker.tools

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig
import com.selravel.facemaker.ui.tools.gif.GifListActivity
import com.selravel.facemaker.ui.tools.gif.GifMadeListActivity
import com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter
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
import java.net.URL

/** GIF templates -> a template's made list -> make a captioned GIF -> share / collect. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifTemplatesTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun templateOpensItsMadeListAndMakesACaptionedLoopingGif() {
        // First opened with the server out of reach: nothing to show; a pull once it is back lists the templates.
        ServerSettingConfig.saveServerAddress(Api.ServerConfig.SERVER_TEST)
        // The ToolsInfo under "data" supplies the title that the top bar shows.
        val list = Robolectric.buildActivity(GifListActivity::class.java, Intent(app, GifListActivity::class.java)
            .putExtra("data", ToolsInfo("tool_gif_template", "GIF模板", toolType = 1))).setup().get()
        assertEquals("GIF模板", list.findViewById<TopBar>(R.id.top_bar).title)
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
        // The first load must finish before the empty view is checked, or the check would race the
        // request.
        waitUntil { refresh.state == RefreshState.None }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.no_data_view).visibility)
        // A second setUp puts the server back in reach. Without it the pull-down would fail like
        // the first load.
        Host.setUp()
        refresh.pullDown(600f)
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { grid.adapter!!.itemCount == 2 }
        // RecyclerView creates its children only in a layout pass, so getChildAt and texts need
        // this first.
        grid.layoutNow()
        assertEquals(listOf("点头", "摇头"), grid.texts(R.id.gif_template_title))

        grid.getChildAt(0).findViewById<View>(R.id.image_view).performClick()
        // Robolectric only records the started intent, so the test builds GifMadeListActivity
        // itself from that intent.
        val madeIntent = shadowOf(app).nextStartedActivity
        // The template is kept for its url, which later gives the frames that the made GIF is
        // compared with.
        val template = madeIntent.getSerializableExtra("info") as GifTemplateInfo
        val made = Robolectric.buildActivity(GifMadeListActivity::class.java, madeIntent).setup().get()
        assertEquals("简介:一个劲地点头", made.findViewById<TextView>(R.id.gif_desc).text.toString())
        val madeGrid = made.findViewById<RecyclerView>(R.id.recycler_view)

        // A caption per split, prefilled with the samples; the second one cleared.
        made.findViewById<View>(R.id.make_gif_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MakeGifDialog
        // The rows are collected in order, so fields[i] is the caption field of split i.
        val splits = dialog.findViewById<ViewGroup>(R.id.split_container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        val fields = splits.map { it.findViewById<EditText>(R.id.template_split_text) }
        assertEquals(listOf("好的", "没问题"), fields.map { it.text.toString() })
        fields[0].setText("收到")
        // Clearing the second field leaves 收到 as the only caption, which the made list later shows
        // as its first text.
        splits[1].findViewById<View>(R.id.ic_clear).performClick()
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        // This is pressed after OK, while the GIF is still being built, so cancel is refused and
        // the dialog stays open.
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals("请等待图片生成完毕", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // The wait is longer than the default because the item appears only once the GIF has been
        // built.
        waitUntil(60_000) { madeGrid.adapter!!.itemCount == 1 }
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.build_progress).progress)

        // The file written under diy_gif: the template's 12 frames, the caption on split 1's frames 0..5.
        val info = (madeGrid.adapter as GifMadeListAdapter).data[0]
        val file = File(info.filePath!!)
        assertEquals(File(app.getModel(SDModel::class.java).diyGifPath), file.parentFile)
        assertTrue(file.name.startsWith("diy_tpl_nod_"))
        // The baseline bytes come straight from the template's url, not from anything the app
        // stored.
        Gif(file.readBytes()).assertCaptioned(Gif(URL(template.url).readBytes()), 0..5)
        madeGrid.layoutNow()
        assertEquals(listOf("收到"), madeGrid.texts(R.id.gif_first_text))

        // The share dialog opens on the new GIF; its last button collects it.
        waitUntil { ShadowDialog.getLatestDialog() is EmojShareDialog }
        // The share dialog opens by itself after the build. The wait above is for it to replace
        // MakeGifDialog as the latest dialog.
        val buttons = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
        // Layout is repeated inside the wait because the share buttons may not be bound on the
        // first pass.
        waitUntil { buttons.layoutNow(); buttons.childCount > 0 }
        // The button is picked by position, so the collect button must stay last for this to work.
        buttons.getChildAt(buttons.childCount - 1).findViewById<View>(R.id.icon_text_view).performClick()
        // Collecting completes after the click returns, so the result is polled.
        waitUntil { collected() == listOf(file.path) }

        // Opened again, the template's made list comes from the cache.
        val again = Robolectric.buildActivity(GifMadeListActivity::class.java, madeIntent).setup().get()
        // The whole GifMadeInfo must equal the first screen's, so every field survives the trip
        // through the cache.
        assertEquals(listOf(info), (again.findViewById<RecyclerView>(R.id.recycler_view).adapter as GifMadeListAdapter).data)
    }
}
