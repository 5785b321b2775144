package com.selravel.facemaker.emoj

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.selravel.facemaker.Host
import com.selravel.facemaker.PhoneWithQQ
import com.selravel.facemaker.R
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The share dialog over a group's pictures, opened from the group screen's preview. */
@RunWith(RobolectricTestRunner::class)
/** On a phone-sized screen (Robolectric's default is too short to show the dialog's second row of buttons). */
@Config(application = PhoneWithQQ::class, qualifiers = "w360dp-h760dp")
class EmojShareDialogTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun sharesCollectsAndSaves() {
        val group = hotGroups()[0]
        val pics = group.imageList
        val screen = openGroup(group, 0)
        screen.findViewById<View>(R.id.emoj_selected_image).performClick()
        val dialog = ShadowDialog.getLatestDialog() as EmojShareDialog
        val pager = dialog.findViewById<ViewPager>(R.id.view_pager)
        fun labels() = dialog.labels()
        fun tap(label: String) = dialog.buttons()[labels().indexOf(label)].performClick()
        // The installed share targets (QQ and its Qzone), collect, and download for a network picture.
        waitUntil { labels() == listOf("发到QQ", "发到空间", "收藏", "下载图片") }
        assertEquals(pics.size, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)

        // Swipe to picture 2 and collect it.
        pager.currentItem = 2
        tap("收藏")
        waitUntil { "取消收藏" in labels() }
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(pics[2].uri), collected())
        pager.currentItem = 1
        waitUntil { "收藏" in labels() }
        pager.currentItem = 2
        waitUntil { "取消收藏" in labels() }

        // Save it: storage refused at first (a toast, nothing saved), then granted.
        tap("下载图片")
        waitUntil { shadowOf(screen).lastRequestedPermission != null }
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        waitUntil { ShadowToast.getTextOfLatestToast() == "请授予存储权限，否则无法下载图片" }
        val kept = keptFile(pics[2].name!!)
        assertFalse(kept.exists())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        tap("下载图片")
        waitUntil { ShadowToast.getTextOfLatestToast() == "下载成功，可在图库查看，保存路径为: ${kept.path}" }
        assertArrayEquals(served(pics[2].uri!!), kept.readBytes())

        // Send the shown picture to Qzone: QQ gets it and the dialog closes.
        shadowOf(app).checkActivities(true)
        tap("发到空间")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.tencent.mobileqq", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pics[2].uri!!))
        waitUntil { !dialog.isShowing }
    }
}
