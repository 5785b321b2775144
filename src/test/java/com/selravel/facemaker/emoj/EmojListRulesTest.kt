/*
 * Checks three guards of the group screen in one run. An intent with no group closes the screen
 * with a toast. Two quick taps on the star collect the selected picture once, with one toast.
 * Keeping a picture whose name starts with a parent step writes no file above the keep folder. The
 * last two parts share one opened screen, built on two entries that point at the same served uri.
 */
package com.selravel.facemaker.emoj

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.ui.emoj.EmojListActivity
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The group screen's guards: no group, a double tap on the star, a picture name that would leave the keep folder. */
@RunWith(RobolectricTestRunner::class)
class EmojListRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun guards() {
        // Built from a bare intent with no group extra, so the screen shows a toast and finishes
        // during setup.
        val empty = Robolectric.buildActivity(EmojListActivity::class.java, Intent(app, EmojListActivity::class.java)).setup().get()
        assertEquals("groupInfo is null", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)

        // Two quick taps on the star collect the picture once.
        val pic = hotGroups()[0].imageList[1]
        // Same uri as pic, so the download itself can succeed. Only the name, resolved against the
        // keep folder, points one level up.
        val bad = EmojInfo(desc = "", name = "../escaped.png", uri = pic.uri)
        val screen = openGroup(EmojGroupInfo("组", listOf(pic, bad)), 0)
        val star = screen.findViewById<ImageView>(R.id.emoj_collect_status)
        ShadowToast.reset()
        star.performClick()
        star.performClick()
        waitUntil { star.resId == R.drawable.ic_check_star }
        // Gives about half a second of main-looper time and real time, so a second collect still
        // in flight would finish before the checks.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertEquals(listOf(pic.uri), collected())
        // Toasts were reset before the taps, so this counts only their toasts: the second tap adds
        // none.
        assertEquals(1, ShadowToast.shownToastCount())

        // Saving a picture whose name climbs out of the keep folder fails and writes nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Waits for both cells, then selects the second one, the entry with the escaping name.
        screen.findViewById<android.widget.GridView>(R.id.grid_view).let { g -> waitUntil { g.childCount == 2 }; g.getChildAt(1) }
            .findViewById<View>(R.id.emoj_image).performClick()
        screen.findViewById<View>(R.id.emoj_keep_action).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "下载失败" }
        // keptFile("x").parentFile is the keep folder, and its parent is where ../escaped.png
        // would land.
        assertFalse(File(keptFile("x").parentFile!!.parentFile, "escaped.png").exists())
    }
}
