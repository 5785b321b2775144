/*
 * Robolectric tests of the DIY editor's edge rules, drawn with native graphics. editor opens
 * CreateDiyEmojActivity on the first template asset and waits for its picture. The box extension
 * finds the caption by the exact colour of its pixels in a captured bitmap. The tests cover a
 * dragged caption through a relayout and auto-wrap, two ways a save can fail, and the two ways the
 * picker screen closes without opening the editor.
 */
package com.selravel.facemaker.diy

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import com.selraren.mobile.jmvclibrary.utils.kt.captureBitmap
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.db.DBTaskKt
import com.selravel.facemaker.model.db.DataBaseModel
import com.selravel.facemaker.ui.diy.fromfile.DiyFromFileActivity
import com.selravel.facemaker.ui.diy.template.CreateDiyEmojActivity
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** The rules DIY rests on: the dragged caption's place, saving errors, the picker screen's exits. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiyRulesTest {

    @Before
    fun setUp() = Host.setUp()

    /**
     * Each test opens a fresh editor and waits until its picture has loaded.
     */
    private fun editor(): CreateDiyEmojActivity {
        val intent = Intent(app, CreateDiyEmojActivity::class.java).putExtra("uri", "template/" + app.assets.list("template")!![0])
        return Robolectric.buildActivity(CreateDiyEmojActivity::class.java, intent).setup().get()
            .also { e -> waitUntil { e.textImageView.drawable != null } }
    }

    /** Where the caption (drawn in [color]) lies in the editor's picture. */
    private fun Bitmap.box(color: Int) = Rect(width, height, 0, 0).also { r ->
        for (x in 0 until width) for (y in 0 until height) if (getPixel(x, y) == color) r.union(x, y, x + 1, y + 1)
    }

    @Test
    fun draggedCaptionKeepsItsPlaceThroughRelayoutAndAutoWrapCentresIt() {
        val editor = editor()
        val image = editor.textImageView
        editor.findViewById<EditText>(R.id.shown_text).setText("DIY")
        editor.findViewById<SeekBar>(R.id.text_size_seek_bar).progress = 30
        // The colour is set on the view directly, so the caption's pixels can be told from the
        // template's by an exact match.
        image.setTextColor(0xFF00FF00.toInt())
        val start = image.captureBitmap().box(0xFF00FF00.toInt())
        // A drag from (100, 100) to (60, 70), which is 40 left and 30 up.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            image.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, 100f - (if (i > 0) 40 else 0), 100f - (if (i > 0) 30 else 0), 0))
        }
        val dragged = Rect(start).apply { offset(-40, -30) }
        // The inked box must move by exactly the drag.
        assertEquals(dragged, image.captureBitmap().box(0xFF00FF00.toInt()))
        // A relayout must not put the caption back in its default place.
        image.requestLayout()
        waitUntil { !image.isLayoutRequested }
        assertEquals(dragged, image.captureBitmap().box(0xFF00FF00.toInt()))

        editor.findViewById<Switch>(R.id.switch_text_type_btn).isChecked = true
        val wrapped = image.captureBitmap().box(0xFF00FF00.toInt())
        // Auto-wrap must centre the caption within 2 px and keep it within the dragged box's
        // bottom, rising at most 10 px above its top.
        assertTrue("$wrapped", abs(wrapped.centerX() - image.width / 2) <= 2 && wrapped.bottom <= dragged.bottom && wrapped.top >= dragged.top - 10)
    }

    @Test
    fun savingErrorsLeaveNoRecordAndNoStrayPicture() {
        val editor = editor()
        val dir = File(model<SDModel>().diyEmojPath)
        fun build() = editor.findViewById<TopBar>(R.id.top_bar).findViewWithTag<View>("build").performClick()
        fun progressClosed() = (ShadowDialog.getLatestDialog() as ProgressDialog).isShowing.not()

        // The folder cannot be written: the save fails with a toast.
        dir.deleteRecursively()
        // An empty file takes the folder's name, so the picture cannot be written into it.
        dir.writeText("")
        build()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("保存失败") == true }
        // The progress dialog must also be closed after the failure.
        assertTrue(progressClosed())

        // The picture is written but its record fails: the toast, and the picture is removed again.
        dir.delete()
        // The table is dropped on the database thread, and the runOnUI block marks when that has
        // run.
        var dropped = false
        model<DataBaseModel>().submitDBTask(DBTaskKt<Unit>().runOnDB { it.execSQL("drop table tb_diy_file") }.runOnUI { dropped = true })
        waitUntil { dropped }
        build()
        // With the table gone, the record fails after the PNG has been written.
        waitUntil { ShadowToast.getTextOfLatestToast() == "db error" }
        assertTrue(progressClosed())
        // The save creates the folder again, but the folder must be empty afterwards.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun fromFileClosesWithoutEditorWhenCameraRefusedOrPickerCancelled() {
        // Drains every intent recorded so far, so a later call sees only newer ones.
        fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Storage is held but the camera is not, so the screen asks only for CAMERA.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val partly = Robolectric.buildActivity(DiyFromFileActivity::class.java).setup().get()
        val ask = shadowOf(partly).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        partly.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        waitUntil { partly.isFinishing }
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast())
        // No picker was started before the screen closed.
        assertTrue(opened().none { it.action == Intent.ACTION_GET_CONTENT })

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cancelled = Robolectric.buildActivity(DiyFromFileActivity::class.java).setup().get()
        val chooser = shadowOf(cancelled).nextStartedActivityForResult
        // A cancelled pick with no data must finish the screen without starting the editor.
        shadowOf(cancelled).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        assertEquals(listOf(Intent.ACTION_GET_CONTENT), opened().map { it.action })   // the picker, and no editor
    }
}
