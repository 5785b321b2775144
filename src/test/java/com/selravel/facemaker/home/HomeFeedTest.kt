/*
 * Drives the Home tab, hosted on its own, through its home page and category pages against the
 * server's paged data. The first test covers the header, load-more at two groups a page until an
 * empty page, and pull-to-refresh restarting at page 1. It also covers a failed refresh falling
 * back to the cached first page, and the bottom bar's Home item scrolling up or refreshing. The
 * second test pages a group tab and a picture list tab, and the third lists the configured QQ
 * groups when QQ is installed. The private helpers read a page's list through its adapter, which
 * also holds the header row.
 */
package com.selravel.facemaker.home

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.selravel.facemaker.Host
import com.selravel.facemaker.PhoneWithQQ
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.HomeHeaderInfo
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.ui.tools.ToolsActivity
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Home tab's feeds. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun homePageHeaderHotGroupsPagedRefreshedAndTheHomeTabItemScrollsUp() {
        val homeTab = hostHome()
        // A category tapped, then the home page 100 ms later: that category's page ends its refresh without a view.
        waitUntil { tabs(homeTab).size > 3 }
        val pager = homeTab.requireView().findViewById<ViewPager>(R.id.view_pager)
        pager.setCurrentItem(3, false)
        // Keeps page 3's refresh layout, found by FragmentPagerAdapter's tag, so its state can
        // still be read after the page loses its view.
        val latest = refresh(homeTab.childFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:3")!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Leaves page 3 before its load ends; the kept layout must still return to None.
        pager.setCurrentItem(0, false)
        waitUntil { latest.state == RefreshState.None }
        val home = page(homeTab, 0)
        // Item 0 is the header, so the group titles start at item 1.
        assertTrue(list(home).adapter.getItem(0) is HomeHeaderInfo)
        assertEquals(listOf("今日开心", "上班摸鱼"), titles(home))
        // The header: QQ groups (no QQ on this phone) and the tools.
        header(home, R.id.hot_container).performClick()
        assertEquals(app.getString(R.string.dialog_qq_not_install),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        header(home, R.id.ice_container).performClick()
        assertEquals(ToolsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Load more until an empty page (2 groups a page).
        pull(home, -300f)
        pull(home, -300f)
        // Two groups a page: page 2 adds two and page 3 adds one, giving five.
        assertEquals(listOf("今日开心", "上班摸鱼", "无语凝噎", "好的收到", "晚安"), titles(home))
        pull(home, -300f)
        // The fourth page is empty, so a toast shows and the list keeps its five.
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast())
        assertEquals(5, titles(home).size)
        // Pull to refresh starts again at page 1, and more can be loaded again.
        pull(home, 300f)
        assertEquals(listOf("今日开心", "上班摸鱼"), titles(home))
        pull(home, -300f)
        assertEquals(4, titles(home).size)
        // A refresh that fails shows the cached page 1, and paging goes on with page 2.
        serverDown { pull(home, 300f) }
        assertEquals(listOf("今日开心", "上班摸鱼"), titles(home))
        pull(home, -300f)
        assertEquals(listOf("今日开心", "上班摸鱼", "无语凝噎", "好的收到"), titles(home))

        // The Home item of the bottom bar: long press scrolls to the top, double tap also refreshes.
        val bar = LayoutInflater.from(home.requireContext()).inflate(R.layout.activity_main, null)
        val homeItem = bar.findViewById<View>(R.id.tab_home)
        // Scrolled away from the top so that a scroll back up can be seen.
        list(home).setSelection(4)
        waitUntil { list(home).firstVisiblePosition > 0 }
        // (the Mine item has no events)
        bar.findViewById<View>(R.id.tab_mine).run { performClick(); performClick(); performLongClick() }
        waitUntil { true }
        assertTrue(list(home).firstVisiblePosition > 0)
        // A long press only scrolls: the list still holds four titles, so no refresh happened.
        homeItem.performLongClick()
        waitUntil { list(home).firstVisiblePosition == 0 }
        assertEquals(4, titles(home).size)
        // Back from a category two tabs away: the pages that lost their views let the double tap through.
        page(homeTab, 3)
        page(homeTab, 0)
        list(home).setSelection(4)
        waitUntil { list(home).firstVisiblePosition > 0 }
        // Two clicks make a double tap: the list goes back to the top and refreshes to page 1's
        // two groups.
        homeItem.performClick()
        homeItem.performClick()
        waitUntil { titles(home).size == 2 && refresh(home).state == RefreshState.None }
        assertEquals(0, list(home).firstVisiblePosition)
    }

    @Test
    fun groupTabAndListTabPage() {
        val home = hostHome()
        val group = page(home, 1)
        // The group tab pages two groups, then one more.
        assertEquals(listOf("斗图必备", "气到变形"), titles(group))
        pull(group, -300f)
        assertEquals(listOf("斗图必备", "气到变形", "认输"), titles(group))

        val latest = page(home, 3)
        val names = listOf("good_morning.png", "fighting.gif", "eat.png", "cry.gif", "shy.png", "shocked.png",
            "heart.gif", "bye.png", "question.png", "clap.gif", "proud.png", "cold.png")
        // The picture list tab shows nine pictures on its first page and the other three after one
        // load-more.
        assertEquals(names.take(9), items(latest).map { (it as EmojInfo).name })
        pull(latest, -300f)
        assertEquals(names, items(latest).map { (it as EmojInfo).name })
        pull(latest, -300f)
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast())
        assertEquals(12, items(latest).size)
    }

    @Test
    @Config(application = PhoneWithQQ::class)
    fun headerListsTheQqGroupsOfTheHomeConfigWhenQqIsInstalled() {
        val home = page(hostHome(), 0)
        // The header reads its group list from ConfigModel, so the test waits until the list is
        // loaded.
        waitUntil { app.getModel(ConfigModel::class.java).joinGroupList.isNotEmpty() }
        header(home, R.id.hot_container).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<ViewGroup>(R.id.item_contain)
        assertEquals(listOf("表情交流一群", "表情交流二群"), (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })
        rows.getChildAt(1).performClick()
        // The second row opens its group through an mqqopensdkapi link that carries the encoded
        // group url.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dstandin-group-2",
            shadowOf(app).nextStartedActivity.data.toString())
    }

    /**
     * Every adapter item, the header included.
     */
    private fun items(page: Fragment) = list(page).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    /**
     * Keeps only group items, so the header and any other row type drop out.
     */
    private fun titles(page: Fragment) = items(page).filterIsInstance<EmojGroupInfo>().map { it.title }

    /**
     * Scrolls to the top and waits for a laid-out row. The header is adapter item 0, so it is then
     * the list's first child.
     */
    private fun header(home: Fragment, id: Int): View {
        list(home).setSelection(0)
        waitUntil { list(home).firstVisiblePosition == 0 && list(home).childCount > 0 }
        return list(home).getChildAt(0).findViewById(id)
    }
}
