/*
 * Tests the settings screen, opened from MineFragment in a bare AppCompatActivity: cache clearing,
 * the search-rank switch, and the QQ-group, rating and recommend entries. The rank switch is
 * checked by running real searches through SearchActivity and reading the history and hot tags
 * back. checkActivities(true) means any intent with no matching activity fails, so the share path
 * registers a QQ share activity first. start and texts are top-level helpers that the other test
 * files also use.
 */
package com.selravel.facemaker.setting

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.GridView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.Host
import com.selravel.facemaker.PhoneWithQQ
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.search.SearchRankInfo
import com.selravel.facemaker.ui.search.SearchActivity
import com.selravel.facemaker.ui.search.getStartSearchIntent
import com.selravel.facemaker.ui.tab.MineFragment
import com.selravel.facemaker.view.search.SimpleSearchView
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings screen, reached from the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {

    private val cache get() = app.getModel(SettingCacheModel::class.java)

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun clearingTheCacheAndTheRankSwitchReachSearch() {
        // 3 * 1024 bytes in the image cache folder is what the size tip shows as 3.00KB.
        File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }.resolve("a.0").writeBytes(ByteArray(3 * 1024))
        // A preset history entry and a saved flag; the single-entry history asserted later shows
        // that the clear also removed this entry.
        cache.putList("cache_search_key_history", listOf(SearchRankInfo("猫", 1)))
        cache.saveState("cache_first_entry_gif_diy", false)
        val settings = openSettings()
        val size = settings.findViewById<View>(R.id.setting_clear_cache).findViewById<TextView>(R.id.common_item_tips)
        assertEquals("3.00KB", size.text.toString())

        settings.findViewById<View>(R.id.setting_clear_cache).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "清除成功" }
        assertEquals("0B", size.text.toString())
        // The flag was saved as false, yet after clearing it reads true even with false as the
        // default.
        assertTrue(cache.getState("cache_first_entry_gif_diy", false))

        // Off: the keyword is searched but not ranked; on again: it is ranked.
        val rank = settings.findViewById<Switch>(R.id.agree_to_rank)
        assertTrue(rank.isChecked)
        rank.performClick()
        val first = search("发呆")
        assertEquals(listOf("发呆"), texts(first.findViewById(R.id.history_tag_view)))
        rank.performClick()
        search("下班")
        // Opening search with no keyword only waits for the rank container, so the hot tags can be
        // read.
        val hot = texts(search(null).findViewById(R.id.hot_tag_view))
        assertTrue(hot.toString(), "下班" in hot)
        assertFalse(hot.toString(), "发呆" in hot)
    }

    @Test
    fun recommendJoinGroupAndRateWithoutTheApps() {
        // With checks on, starting an activity that nothing resolves throws, so each entry below
        // has to detect the missing app itself.
        shadowOf(app).checkActivities(true)
        val settings = openSettings()
        settings.findViewById<View>(R.id.setting_join_qqGroup).performClick()
        assertEquals(app.getString(R.string.dialog_qq_not_install),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        settings.findViewById<View>(R.id.setting_evaluate).performClick()
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast())

        settings.findViewById<View>(R.id.setting_recommend).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val grid = dialog.findViewById<GridView>(R.id.dialog_article_share_gr)
        // The grid inside the dialog is never laid out, so each cell is built through the
        // adapter's getView.
        val cells = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
        assertEquals(listOf("微信", "朋友圈", "QQ", "QQ空间", "微博"),
            cells.map { it.findViewById<TextView>(R.id.dialog_app_share_gr_item_title).text.toString() })
        cells[0].findViewById<View>(R.id.all_layout).performClick()
        assertEquals("未安装微信，无法分享", ShadowToast.getTextOfLatestToast())
        // Tapping WeChat with WeChat absent leaves the dialog open, while a successful QQ share
        // below closes it.
        assertTrue(dialog.isShowing)

        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(qq)
        // A SEND filter for text/plain on a QQ component lets the QQ share intent resolve despite
        // checkActivities.
        shadowOf(app.packageManager).addIntentFilterForActivity(qq,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        cells[2].findViewById<View>(R.id.all_layout).performClick()
        val shared = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mobileqq", shared.`package`)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.app_tips)))
        assertFalse(dialog.isShowing)
    }

    @Test
    @Config(application = PhoneWithQQ::class)
    fun joiningTheQqGroupHandsQqTheGroupLink() {
        shadowOf(app).checkActivities(true)
        openSettings().findViewById<View>(R.id.setting_join_qqGroup).performClick()
        val join = shadowOf(app).nextStartedActivity.dataString!!
        assertTrue(join, join.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
    }

    private fun openSettings(): Activity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its cv_setting view exists for the
        // click on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MineFragment()).commitNow()
        host.findViewById<View>(R.id.cv_setting).performClick()
        return start(shadowOf(app).nextStartedActivity)
    }

    /** Opens search; with a keyword, searches it as the keyboard's search key does and waits for the answer. */
    private fun search(keyword: String?): SearchActivity {
        val screen = Robolectric.buildActivity(SearchActivity::class.java, getStartSearchIntent(app)).setup().get()
        // Rank container visible is taken as the screen having finished loading.
        waitUntil { screen.findViewById<View>(R.id.rank_container).visibility == View.VISIBLE }
        if (keyword != null) {
            val edit = screen.findViewById<SimpleSearchView>(R.id.search_view).searchEdit
            edit.setText(keyword)
            // The search action runs through the editor action, as it would from the keyboard; the
            // wait then ends once the keyword shows among the history tags.
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitUntil { keyword in texts(screen.findViewById(R.id.history_tag_view)) }
        }
        return screen
    }
}

/**
 * Needs an explicit component in the intent; the intent is passed to the builder so its extras
 * reach the activity.
 */
fun start(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

/**
 * Depth-first text of every non-empty TextView under the view, buttons and edit fields included,
 * in child order.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
