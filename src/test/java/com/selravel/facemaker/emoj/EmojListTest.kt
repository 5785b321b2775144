/*
 * Walks one group screen, opened at picture 1, through collecting, uncollecting, keeping and
 * sharing, on the application that reports QQ installed. The star's drawable and the collected
 * list are checked after each tap. Keeping compares the saved bytes with what the server returns
 * for the same uri. The share step sends whichever picture the keep loop left selected, which is
 * picture 0.
 */
package com.selravel.facemaker.emoj

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selravel.facemaker.Host
import com.selravel.facemaker.PhoneWithQQ
import com.selravel.facemaker.R
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A group's screen, opened from a home group with its pictures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneWithQQ::class)
class EmojListTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun pagesCollectsKeepsAndShares() {
        val group = hotGroups()[0]
        val pics = group.imageList
        assertEquals(4, pics.size)
        val screen = openGroup(group, 1)
        val grid = screen.findViewById<GridView>(R.id.grid_view)
        val star = screen.findViewById<ImageView>(R.id.emoj_collect_status)
        fun pick(i: Int) = grid.getChildAt(i).findViewById<View>(R.id.emoj_image).performClick()
        // Resets toasts first, so an identical toast from an earlier tap cannot satisfy the wait.
        fun tapStar(toast: Int) {
            ShadowToast.reset()
            star.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(toast) }
        }
        // The cells must exist before pick can reach them by index.
        waitUntil { grid.childCount == pics.size }

        // The picture at the given position is selected: collecting it stores its uri.
        tapStar(R.string.collect_success)
        assertEquals(R.drawable.ic_check_star, star.resId)
        // Picture 2 is not collected yet, so selecting it flips the star to unchecked.
        pick(2)
        waitUntil { star.resId == R.drawable.ic_uncheck_star }
        tapStar(R.string.collect_success)
        // Newest first: picture 2 was collected last, so it leads.
        assertEquals(listOf(pics[2].uri, pics[1].uri), collected())
        pick(1)
        waitUntil { star.resId == R.drawable.ic_check_star }
        tapStar(R.string.collect_cancel_action)
        assertEquals(R.drawable.ic_uncheck_star, star.resId)
        assertEquals(listOf(pics[2].uri), collected())

        // Save picture 2 (a GIF for picture 0) into the keep folder: the bytes the server sent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        for (i in listOf(2, 0)) {
            pick(i)
            screen.findViewById<View>(R.id.emoj_keep_action).performClick()
            val kept = keptFile(pics[i].name!!)
            waitUntil { ShadowToast.getTextOfLatestToast() == "下载成功，可在图库查看，保存路径为: ${kept.path}" }
            // The file must hold exactly the served bytes, for the GIF as well as the still
            // picture.
            assertArrayEquals(served(pics[i].uri!!), kept.readBytes())
        }

        // QQ is installed: the picture goes to it; WeChat is not: a dialog says so.
        shadowOf(app).checkActivities(true)
        screen.findViewById<View>(R.id.emoj_share_qq).performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.tencent.mobileqq", sent.`package`)
        // Picture 0 is still selected after the keep loop, so its uri ends the shared text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pics[0].uri!!))
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.emoj_share_wx).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.dialog_wx_not_install), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog takes the place of the send, so no activity is started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
