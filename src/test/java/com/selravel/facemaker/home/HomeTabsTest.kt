package com.selravel.facemaker.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.setting.standInData
import com.selravel.facemaker.stub.server.StandInServer
import com.selravel.facemaker.ui.tab.HomeFragment
import com.selravel.facemaker.waitUntil
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Home tab's categories. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun tabsFromTheServerWithoutBlackTabsOnePagePerTabCachedRetriedAndKept() {
        val first = serverDown {
            hostHome().also { home ->
                waitUntil { home.requireView().findViewById<View>(R.id.net_error).visibility == View.VISIBLE }
                assertEquals(listOf("首页"), tabs(home))
            }
        }
        // The error text retries; the served "屏蔽" (/tab/blocked) is in R.array.blackTab.
        first.requireView().findViewById<View>(R.id.net_error).performClick()
        waitUntil { tabs(first).size > 1 }
        assertEquals(listOf("首页", "斗图", "萌宠", "最新"), tabs(first))
        assertEquals(View.GONE, first.requireView().findViewById<View>(R.id.net_error).visibility)
        assertEquals(4, first.requireView().findViewById<ViewPager>(R.id.view_pager).adapter!!.count)

        // Next time the server is down: the cached tabs show, not the error.
        serverDown {
            val again = hostHome()
            waitUntil { tabs(again).size > 1 }
            assertEquals(listOf("首页", "斗图", "萌宠", "最新"), tabs(again))
            assertEquals(View.GONE, again.requireView().findViewById<View>(R.id.net_error).visibility)
        }

        // The server then sends no tabs: the cached ones stay shown, and stay cached for next time.
        standInData().put("tabs", JSONArray())
        val emptied = hostHome()
        waitUntil { tabs(emptied).isNotEmpty() }
        assertEquals(listOf("首页", "斗图", "萌宠", "最新"), tabs(emptied))
        val last = serverDown {
            hostHome().also { waitUntil { tabs(it).isNotEmpty() } }
        }
        assertEquals(listOf("首页", "斗图", "萌宠", "最新"), tabs(last))

        // Its view recreated (detached, then attached again), the Home tab is built from the same tabs.
        last.requireFragmentManager().beginTransaction().detach(last).commitNow()
        last.requireFragmentManager().beginTransaction().attach(last).commitNow()
        assertEquals(listOf("首页", "斗图", "萌宠", "最新"), tabs(last))
        assertEquals(4, last.requireView().findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(View.GONE, last.requireView().findViewById<View>(R.id.net_error).visibility)
    }
}

fun <T> serverDown(block: () -> T): T {
    StandInServer.stop()
    try {
        return block()
    } finally {
        StandInServer.start()
    }
}

/** The Home tab on its own, as MainActivity adds it. */
fun hostHome(): HomeFragment {
    val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    return HomeFragment().also {
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
}

fun tabs(home: HomeFragment): List<String> = home.requireView().findViewById<TabLayout>(R.id.tab_layout)
    .let { tl -> (0 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() } }

/** Shows page i of the Home tab and waits until its list is filled. */
fun page(home: HomeFragment, i: Int): Fragment {
    waitUntil { tabs(home).size > i }
    home.requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = i
    lateinit var page: Fragment
    waitUntil {
        page = home.childFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$i") ?: return@waitUntil false
        page.view != null && list(page).adapter.count > 0 && refresh(page).state == RefreshState.None
    }
    return page
}

fun list(page: Fragment): AbsListView = page.requireView().findViewById(R.id.list_view)
fun refresh(page: Fragment): SmartRefreshLayout = page.requireView().findViewById(R.id.smart_refresh_layout)

/** Drags the list by dy px (up < 0: at the end, loads more; down > 0: at the top, refreshes), then waits until it settles. */
fun pull(page: Fragment, dy: Float) = pull(list(page), refresh(page), dy)

fun pull(list: AbsListView, layout: SmartRefreshLayout, dy: Float) {
    list.setSelection(if (dy < 0) list.adapter.count - 1 else 0)
    waitUntil { true }
    val x = layout.width / 2f
    val y = layout.height / 2f
    val t = SystemClock.uptimeMillis()
    layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    for (i in 1..10) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
    layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0))
    waitUntil { layout.state == RefreshState.None }
}
