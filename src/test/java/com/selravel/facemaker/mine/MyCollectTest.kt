/*
 * Builds a collection of three pictures, then opens My collection from the Mine tab. One is a DIY
 * file on the phone, collected directly through CollectModel; the other two are group pictures
 * starred on a group screen. The test checks the newest-first order and the one-page share dialog
 * each cell opens. It then checks delete mode: removals update both the stored collection and the
 * star on the still-open group screen, Back leaves delete mode before the screen, and emptying the
 * grid shows the empty view.
 */
package com.selravel.facemaker.mine

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.emoj.collected
import com.selravel.facemaker.emoj.labels
import com.selravel.facemaker.emoj.served
import com.selravel.facemaker.app.app as faceApp
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import java.io.File
import com.selravel.facemaker.emoj.hotGroups
import com.selravel.facemaker.emoj.openGroup
import com.selravel.facemaker.emoj.resId
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.mine.MyCollectActivity
import com.selravel.facemaker.ui.tab.MineFragment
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
import org.robolectric.shadows.ShadowDialog

/** My collection, reached from the Mine tab, with pictures collected on a group's screen. */
@RunWith(RobolectricTestRunner::class)
class MyCollectTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun gridOpensShareDialogAndUncollectsInDeleteMode() {
        val pics = hotGroups()[0].imageList
        // A DIY picture on the phone, collected earlier.
        val diy = File(faceApp.getModel(SDModel::class.java).diyEmojPath, "mine.png").apply { writeBytes(served(pics[0].uri!!)) }
        // No callback is passed, so the wait below is what detects that the collect has been
        // stored.
        faceApp.getModel(CollectModel::class.java).collectImg(diy.path, null)
        waitUntil { collected().isNotEmpty() }
        // Opened at picture 1. This screen stays open and is checked again after the removal
        // below.
        val group = openGroup(hotGroups()[0], 1)
        val star = group.findViewById<ImageView>(R.id.emoj_collect_status)
        val thumbs = group.findViewById<GridView>(R.id.grid_view)
        for (i in listOf(1, 2)) {
            waitUntil { thumbs.childCount > i }
            thumbs.getChildAt(i).findViewById<View>(R.id.emoj_image).performClick()
            // Each picture starts uncollected, and the star must show that before the tap collects
            // it.
            waitUntil { star.resId == R.drawable.ic_uncheck_star }
            star.performClick()
            waitUntil { star.resId == R.drawable.ic_check_star }
        }

        val mine = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        mine.supportFragmentManager.beginTransaction().add(android.R.id.content, MineFragment()).commitNow()
        mine.findViewById<View>(R.id.cv_collect).performClick()
        // The Mine item starts MyCollectActivity, and the screen is built from that recorded
        // intent.
        val screen = Robolectric.buildActivity(MyCollectActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val grid = screen.findViewById<GridView>(R.id.list_view)
        fun uris() = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as CollectInfo).uri }
        fun cell(i: Int, id: Int) = grid.getChildAt(i).findViewById<View>(id)
        // Newest first.
        waitUntil { grid.childCount == 3 }
        // Collected in the order DIY file, picture 1, picture 2, so they are listed in reverse.
        assertEquals(listOf(pics[2].uri, pics[1].uri, diy.path), uris())

        // Tapping a picture opens the share dialog on it, marked as collected; a picture on the phone has no download.
        for ((i, buttons) in listOf(0 to listOf("取消收藏", "下载图片"), 2 to listOf("取消收藏"))) {
            cell(i, R.id.emoj_image).performClick()
            val dialog = ShadowDialog.getLatestDialog() as EmojShareDialog
            // The dialog pages only the tapped picture, not the whole collection.
            assertEquals(1, dialog.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
            waitUntil { dialog.labels() == buttons }
            // Dismissed so that the next getLatestDialog returns the next cell's dialog.
            dialog.dismiss()
        }

        // Long press: delete mode on every cell; removing the newest drops it here and unstars it on the group screen.
        cell(1, R.id.emoj_image).performLongClick()
        // A long press on any cell turns on delete mode for all of them.
        waitUntil { (0..2).all { cell(it, R.id.check_box).visibility == View.VISIBLE } }
        // One tap on a check box removes that entry at once, with no confirmation step.
        cell(0, R.id.check_box).performClick()
        waitUntil { grid.childCount == 2 }
        assertEquals(listOf(pics[1].uri, diy.path), uris())
        assertEquals(listOf(pics[1].uri, diy.path), collected())
        // The group screen still shows picture 2, selected last in the loop, so its star follows
        // the removal.
        waitUntil { star.resId == R.drawable.ic_uncheck_star }

        // Back leaves delete mode first.
        screen.onBackPressed()
        // Back only left delete mode here; the screen stays open.
        assertFalse(screen.isFinishing)
        waitUntil { cell(0, R.id.check_box).visibility == View.GONE }
        // The last ones removed leave the empty view.
        cell(0, R.id.emoj_image).performLongClick()
        // Delete mode is entered again, and the remaining two entries are removed one at a time
        // from the first cell. The loop waits for that cell's check box before each tap.
        for (left in listOf(1, 0)) {
            waitUntil { cell(0, R.id.check_box).visibility == View.VISIBLE }
            cell(0, R.id.check_box).performClick()
            waitUntil { grid.adapter.count == left }
        }
        waitUntil { screen.findViewById<View>(R.id.no_data_view).visibility == View.VISIBLE }
        // Removing entries here also empties the stored collection.
        assertTrue(collected().isEmpty())
    }
}
