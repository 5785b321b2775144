package com.selravel.facemaker.tools

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.Api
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: the tools grid from the Home page's tools entry, and each tool's screen. */
@RunWith(RobolectricTestRunner::class)
class ToolsGridTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    /** The grid as the Home header's tools entry opens it (no extras). */
    private fun openGrid(): RecyclerView {
        val activity = Robolectric.buildActivity(ToolsActivity::class.java, Intent(app, ToolsActivity::class.java)).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        return grid
    }

    private fun titles(grid: RecyclerView) = (0 until grid.childCount).map {
        grid.getChildAt(it).findViewById<TextView>(R.id.title).text.toString()
    }

    @Test
    fun gridListsServedToolsOpensEachAndKeepsThemCached() {
        val grid = openGrid()
        waitUntil { grid.adapter!!.itemCount == 3 }
        grid.layout(0, 0, 1080, 1920)
        assertEquals(listOf("GIF模板", "DIY动图", "GIF实验室"), titles(grid))

        val screens = (0 until 3).map {
            grid.getChildAt(it).findViewById<android.view.View>(R.id.all_layout).performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(titles(grid)[it], (started.getSerializableExtra("data") as ToolsInfo).title)
            started.component!!.className
        }
        assertEquals(listOf(GifListActivity::class.java.name, DiyGifListActivity::class.java.name,
            GifLabActivity::class.java.name), screens)

        // Server unreachable: the grid still shows the cached tools.
        ServerSettingConfig.saveServerAddress(Api.ServerConfig.SERVER_TEST)
        val offline = openGrid()
        assertEquals(3, offline.adapter!!.itemCount)
    }
}
