/*
 * Drives the home tab and the notice list under Robolectric. A notice stored beforehand and the
 * one the home config serves show as a badge count of 2. Clicking the news button starts
 * NoticeListActivity, and reading each row updates its dialog, the badge and the row's title
 * colour. The badge value is read by reflection on BadgeImageView's private count field.
 * storeNotice writes through NoticeOperator and waits for its answer, so it runs before the
 * fragment is added and that notice is counted.
 */
package com.selravel.facemaker.notice

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.view.BadgeImageView
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.config.NoticeOperator
import com.selravel.facemaker.ui.notice.NoticeListActivity
import com.selravel.facemaker.ui.tab.HomeFragment
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** The number the news button's badge shows. */
val BadgeImageView.shown get() = BadgeImageView::class.java.getDeclaredField("count").apply { isAccessible = true }.getInt(this)

/** Stores a notice as an earlier home config did. */
fun storeNotice(notice: NoticeInfo) {
    // Null means no answer yet; any code, success or refusal, ends the wait, so a refused notice
    // is not reported here.
    var code: Int? = null
    NoticeOperator().syncToDb(notice, ResultCallback { c, _, _ -> code = c })
    waitUntil { code != null }
}

/** The home config's notice, the news badge, the notice list, reading and opening a notice. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {

    /**
     * A getter, so each use returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun homeConfigNoticeShowsInBadgeAndListAndOpens() {
        // The fourth argument is null; the later check expects this notice's dialog to offer no
        // link.
        storeNotice(NoticeInfo("notice_1", "欢迎使用", "斗图快人一步", null))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment before returning, so its views, such as R.id.btn_news,
        // can be found right after.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        val news = host.findViewById<BadgeImageView>(R.id.btn_news)
        // The served notice is stored unread beside the earlier one.
        waitUntil { news.shown == 2 }

        news.performClick()
        // nextStartedActivity consumes the recorded intent, so the later link check sees only
        // activities started after this.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(NoticeListActivity::class.java.name, intent.component!!.className)
        val list = Robolectric.buildActivity(NoticeListActivity::class.java, intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        fun title(i: Int) = rows.getChildAt(i).findViewById<TextView>(R.id.title)
        // The list fills through a callback, so both rows are awaited before reading titles; the
        // served notice comes first.
        waitUntil { rows.childCount == 2 }
        assertEquals(listOf("表情上新啦", "欢迎使用"), (0..1).map { title(it).text.toString() })
        // An unread row draws its title in R.color.textTitle; this check relies only on a read row
        // using some other colour.
        fun unread(i: Int) = title(i).currentTextColor == app.getColor(R.color.textTitle)
        assertTrue(unread(0) && unread(1))

        // Reading the served notice: its dialog, the badge and the row follow; its link opens.
        rows.getChildAt(0).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("新增萌宠分类，快去看看吧！", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Only the clicked row is marked read, so the badge drops from 2 to 1 and the second row
        // stays unread.
        waitUntil { news.shown == 1 && !unread(0) }
        assertTrue(unread(1))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The link may be started after the click returns; peeking waits without consuming the
        // intent read next.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Fetches the opened address and checks that the page carries the notice's heading.
        assertTrue(URL(opened.dataString).readText().contains("<h1>表情上新啦</h1>"))

        // The earlier notice has no link: only "got it".
        rows.getChildAt(1).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("我知道了", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The negative button exists but is not shown for a notice without a link.
        assertEquals(false, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        // Opening the dialog alone marks the notice read: the badge reaches 0 before any button is
        // pressed.
        waitUntil { news.shown == 0 }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        // Pressing the only button just dismisses the dialog; no activity was started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
