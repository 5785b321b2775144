/*
 * Seeds a DIY source's made list straight into SettingCacheModel, under a key built from the
 * source uri. The test writes the two files the list names and collects the first through
 * CollectModel before the screen opens. The screen then shows both items from that cache. A tap
 * opens the share dialog. A confirmed long press removes the first file, its cache entry and its
 * collection, while the other item stays.
 */
package com.selravel.facemaker.tools

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.tools.diygif.DiyGifMadeListActivity
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A made list's items: tapping shares one, a confirmed long press deletes its file, entry and collection. */
@RunWith(RobolectricTestRunner::class)
class MadeListRulesTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun deletingAMadeGifDropsItsFileEntryAndCollection() {
        // The uri need not exist on disk. The test uses it to name the cache key.
        val source = DiyGifSourceInfo(7, 0, "/sd/src_gif/_a.gif")
        // This key must match the one the screen reads, or the screen would open on an empty list.
        val key = "cache_diy_gif_made_list_${source.uri}"
        val files = listOf("x.gif", "y.gif").map { File(app.getModel(SDModel::class.java).diyGifPath, it).apply { writeText(it) } }
        val cache = app.getModel(SettingCacheModel::class.java)
        // Each GifMadeInfo is built from a path alone with no caption, which is why both items
        // show 暂无简介.
        cache.putList(key, files.map { GifMadeInfo(it.path) })
        app.getModel(CollectModel::class.java).collectImg(files[0].path, null)
        // The collect must be complete so that the delete below has a collection entry to remove.
        waitUntil { collected() == listOf(files[0].path) }

        val screen = Robolectric.buildActivity(DiyGifMadeListActivity::class.java,
            Intent(app, DiyGifMadeListActivity::class.java).putExtra("data", source)).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.recycler_view)
        grid.layoutNow()
        assertEquals(listOf("暂无简介", "暂无简介"), grid.texts(R.id.gif_first_text))
        grid.getChildAt(0).findViewById<View>(R.id.all_layout).performClick()
        assertEquals(EmojShareDialog::class.java, ShadowDialog.getLatestDialog().javaClass)

        grid.getChildAt(0).findViewById<View>(R.id.all_layout).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper's queued work lets the delete post its toast before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        waitUntil { collected().isEmpty() }
        assertFalse(files[0].exists())
        // The cache under the same key now keeps only y.gif's path.
        assertEquals(listOf(files[1].path), cache.getList(key, GifMadeInfo::class.java).map { it.filePath })
        assertEquals(1, grid.adapter!!.itemCount)
    }
}
