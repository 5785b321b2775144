/*
 * Opens ToolsActivity with a plain intent, as the tools entry does. The test checks that the three
 * served tools are listed. It also checks that tapping each tool starts its own screen carrying
 * its ToolsInfo, and that the GIF lab shows its two text lines. It then adds a tool of unknown
 * type 9 to the cached list and points the app at the test server address. Opening the grid again
 * must show the cached tools without the added one.
 */
package com.selravel.facemaker.tools

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.tools.ToolsInfo
import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig
import com.selravel.facemaker.ui.tools.ToolsActivity
import com.selravel.facemaker.ui.tools.diygif.DiyGifListActivity
import com.selravel.facemaker.ui.tools.gif.GifListActivity
import com.selravel.facemaker.ui.tools.lab.GifLabActivity
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tools grid (opened as the Home header's tools entry opens it), each tool's screen, the GIF lab. */
@RunWith(RobolectricTestRunner::class)
class ToolsGridTest {

    @Before
    fun setUp() = Host.setUp()

    /**
     * Each call builds a new ToolsActivity and returns only its grid.
     */
    private fun openGrid() = Robolectric.buildActivity(ToolsActivity::class.java, Intent(app, ToolsActivity::class.java))
        .setup().get().findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun gridListsServedToolsOpensEachAndKeepsThemCached() {
        val grid = openGrid()
        waitUntil { grid.adapter!!.itemCount == 3 }
        grid.layoutNow()
        assertEquals(listOf("GIF模板", "DIY动图", "GIF实验室"), grid.texts(R.id.title))
        // Each click is followed at once by taking the started intent, so opened[i] belongs to row
        // i.
        val opened = (0 until 3).map {
            grid.getChildAt(it).findViewById<View>(R.id.all_layout).performClick()
            shadowOf(app).nextStartedActivity
        }
        assertEquals(listOf(GifListActivity::class.java, DiyGifListActivity::class.java, GifLabActivity::class.java).map { it.name },
            opened.map { it.component!!.className })
        // Each intent carries the same ToolsInfo whose title its row shows.
        assertEquals(grid.texts(R.id.title), opened.map { (it.getSerializableExtra("data") as ToolsInfo).title })

        // The GIF lab opens with its page.
        val lab = Robolectric.buildActivity(GifLabActivity::class.java, opened[2]).setup().get()
        // The lab's layout root is the first child of android.R.id.content. Its children are read
        // in order as TextViews.
        val page = lab.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(listOf("GIF实验室", "更多GIF玩法正在实验中，敬请期待"), (0 until page.childCount).map { (page.getChildAt(it) as TextView).text.toString() })

        // Server out of reach: the cached tools show, less a kind this version does not know.
        val cache = app.getModel(SettingCacheModel::class.java)
        // The list the first open cached is read back and stored again with one extra entry of
        // type 9.
        cache.putList("cache_tools_list", cache.getList("cache_tools_list", ToolsInfo::class.java) + ToolsInfo("new", "新工具", toolType = 9))
        ServerSettingConfig.saveServerAddress(Api.ServerConfig.SERVER_TEST)
        val offline = openGrid()
        // There is no wait here, so the cached list must already be in the adapter when setup
        // returns.
        offline.layoutNow()
        assertEquals(listOf("GIF模板", "DIY动图", "GIF实验室"), offline.texts(R.id.title))
    }
}
