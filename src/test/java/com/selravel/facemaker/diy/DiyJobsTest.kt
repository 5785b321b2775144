/*
 * Robolectric tests that run the DIY screens end to end with native graphics, so pictures are
 * really drawn, decoded and compared pixel by pixel. The top-level helpers are shared with
 * DiyRulesTest in the same package. They reach the app's models through JApp, turn callback calls
 * into awaited results, and write PNGs of one colour to use as pictures. Each test feeds the
 * intents Robolectric records into the next screen by hand: from the DIY list to the template grid
 * to the editor, and from MainActivity's centre button through the type dialog and the picture
 * picker to the editor.
 */
package com.selravel.facemaker.diy

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.utils.IntentUtils
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.diy.DiyEmojInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.emoj.DiyEmojModel
import com.selravel.facemaker.ui.diy.DiyTextImageView
import com.selravel.facemaker.ui.diy.SelectDiyTypeDialog
import com.selravel.facemaker.ui.diy.fromfile.DiyFromFileActivity
import com.selravel.facemaker.ui.diy.my.MyDiyListActivity
import com.selravel.facemaker.ui.diy.template.CreateDiyEmojActivity
import com.selravel.facemaker.ui.diy.template.DiyTemplateActivity
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.tab.MainActivity
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.waitUntil
import com.skydoves.colorpickerview.ColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

internal val app get() = RuntimeEnvironment.getApplication()
/**
 * Looks the model up by its class on the app's JApp instance.
 */
internal inline fun <reified M> model(): M = JApp.getInstance().getModel(M::class.java)

/** Runs one of the app's callback calls and waits for its result. */
internal fun <T> result(call: (OnHttpResult<T>) -> Unit): OnHttpResult.HttpResult<T> {
    // onHandleFinish catches the result while the main looper runs until it arrives. A call that
    // never finishes makes waitUntil fail after its timeout.
    var r: OnHttpResult.HttpResult<T>? = null
    call(OnHttpResult<T>().onHandleFinish { r = it })
    waitUntil { r != null }
    return r!!
}

/**
 * The file paths of the rows DiyEmojModel.list returns, in its order.
 */
internal fun rows() = result<List<DiyEmojInfo>> { model<DiyEmojModel>().list(it) }.t!!.map { it.filePath }
internal fun collected(path: String) = result<Boolean> { model<CollectModel>().isUriExist(path, it) }.t
/**
 * The next intent Robolectric recorded as started, removed from its queue. With none queued, the
 * Intent return type makes this fail with a null error.
 */
internal fun started(): Intent = shadowOf(app).nextStartedActivity
internal fun <T : View> Activity.v(id: Int): T = findViewById(id)
/** The file as Android's picker hands it back: a content:// address (here the app's own FileProvider's). */
internal fun content(file: File): Uri = FileProvider.getUriForFile(app, IntentUtils.FILE_PROVIDER_AUTHORITY, file)
/**
 * Writes a w by h PNG of one colour, creating the parent folders first, and returns the same File
 * so calls can chain.
 */
internal fun png(file: File, color: Int, w: Int = 60, h: Int = 40) = file.apply {
    parentFile!!.mkdirs()
    outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** My DIY pictures, DIY from a template, DIY from a chosen picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiyJobsTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun myDiyListSharesDeletesAndLeadsToTemplates() {
        // Two pictures, red and then blue, are written into the app's DIY folder, and each is
        // recorded through addDiyFile before the list opens.
        val paths = listOf(0xFFFF0000, 0xFF0000FF).map { c ->
            png(File(model<SDModel>().getDiyEmojFilePath()), c.toInt()).path
                .also { p -> result<DiyEmojInfo> { model<DiyEmojModel>().addDiyFile(p, it) } }
        }
        val list = Robolectric.buildActivity(MyDiyListActivity::class.java).setup().get()
        val grid = list.v<GridView>(R.id.list_view)
        fun shown() = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as DiyEmojInfo).filePath }
        // Two laid-out children mean both rows have loaded.
        waitUntil { grid.childCount == 2 }
        assertEquals(paths.reversed(), shown())   // newest first
        assertEquals(View.GONE, list.v<View>(R.id.no_data_view).visibility)

        // A tap opens the share dialog over both pictures at the tapped one; collect it there.
        grid.getChildAt(1).findViewById<View>(R.id.emoj_image).performClick()
        val share = ShadowDialog.getLatestDialog() as EmojShareDialog
        val pager = share.findViewById<ViewPager>(R.id.view_pager)
        // Two pages, opened at index 1, because grid child 1 is the older red picture, paths[0].
        assertEquals(2 to 1, pager.adapter!!.count to pager.currentItem)
        val buttons = share.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { buttons.childCount == 1 }   // no share app installed: collect only
        buttons.getChildAt(0).performClick()
        // Collecting is stored asynchronously, so the check polls until the red picture reads as
        // collected.
        waitUntil { collected(paths[0]) == true }
        share.dismiss()

        // Long press, then cancel: nothing goes. Long press, then confirm: file, row and collect state go.
        fun longPress(i: Int) = grid.getChildAt(i).findViewById<View>(R.id.emoj_image).performLongClick()
            .let { ShadowDialog.getLatestDialog() as AlertDialog }
        // Cancelling must close the dialog and leave both pictures listed.
        longPress(1).apply { getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); waitUntil { !isShowing } }
        assertEquals(paths.reversed(), shown())
        // Confirming deletes grid child 1, the red paths[0]. The checks below cover the adapter,
        // the table, both files and the collect record.
        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { grid.adapter.count == 1 }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(paths[1]), shown())
        assertEquals(listOf(paths[1]), rows())
        assertFalse(File(paths[0]).exists())
        assertTrue(File(paths[1]).exists())
        assertEquals(false, collected(paths[0]))

        // The top bar's button tagged diy starts the template screen.
        list.v<TopBar>(R.id.top_bar).findViewWithTag<View>("diy").performClick()
        assertEquals(DiyTemplateActivity::class.java.name, started().component!!.className)
        // Deleting the last picture brings up the empty view, which also leads to the templates.
        longPress(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.v<View>(R.id.no_data_view).visibility == View.VISIBLE }
        list.v<View>(R.id.no_data_view).performClick()
        assertEquals(DiyTemplateActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun templateCaptionColourDragSavesPngShownInMyDiyList() {
        val list = Robolectric.buildActivity(MyDiyListActivity::class.java).setup().get()
        waitUntil { list.v<View>(R.id.no_data_view).visibility == View.VISIBLE }
        list.v<View>(R.id.no_data_view).performClick()
        val templates = Robolectric.buildActivity(DiyTemplateActivity::class.java, started()).setup().get()
        val grid = templates.v<RecyclerView>(R.id.recycler_view)
        // The grid should hold one item per file under assets/template, and at least two are
        // needed to tap the second.
        val names = app.assets.list("template")!!
        waitUntil { grid.childCount == names.size && names.size > 1 }
        grid.getChildAt(1).findViewById<View>(R.id.image_view).performClick()
        val editor = Robolectric.buildActivity(CreateDiyEmojActivity::class.java, started()).setup().get()
        // The editor receives the template as an asset path in the uri extra.
        assertEquals("template/" + names[1], editor.intent.getStringExtra("uri"))
        val image = editor.v<DiyTextImageView>(R.id.text_image_view)
        waitUntil { image.drawable != null }

        // A blank caption falls back to the app's name; then the real caption, 44 dp, green, dragged.
        val caption = editor.v<EditText>(R.id.shown_text)
        caption.setText("   ")
        // showText is private, so it is read by reflection to see the fallback used for a blank
        // caption.
        val shownText = DiyTextImageView::class.java.getDeclaredField("showText").apply { isAccessible = true }
        assertEquals("表情包制作", shownText.get(image))
        caption.setText("DIY")
        // Progress 40 gives the 44 dp caption size that the pixel check below measures with.
        editor.v<SeekBar>(R.id.text_size_seek_bar).progress = 40
        editor.v<View>(R.id.select_text_color_btn).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        fun find(v: View): ColorPickerView? = v as? ColorPickerView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The colour picker view is searched for inside the dialog, and it must be laid out before
        // a colour can be selected in it.
        find(picker.window!!.decorView)!!.apply { waitUntil { width > 0 } }.selectByHsvColor(0xFF00FF00.toInt())
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !picker.isShowing }
        // A drag of 30 right and 50 up: down at (100, 100), then move and up at (130, 50), 50 ms
        // apart.
        val (dx, dy) = 30 to -50
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            image.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, 100f + (if (i > 0) dx else 0), 100f + (if (i > 0) dy else 0), 0))
        }
        editor.v<TopBar>(R.id.top_bar).findViewWithTag<View>("build").performClick()
        // The share dialog appearing marks the end of the save.
        waitUntil { ShadowDialog.getLatestDialog() is EmojShareDialog }

        // The PNG in diy_emoj: the caption in green where the default place plus the drag puts it.
        val saved = File(model<SDModel>().diyEmojPath).listFiles()!!.single()
        // The folder started empty, so exactly one file must be there.
        assertTrue(saved.name.endsWith(".png"))
        val bmp = saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The PNG has the same size as the view.
        assertEquals(image.width to image.height, bmp.width to bmp.height)
        // Indices of the pure green pixels, row by row: index i is pixel (i % width, i / width).
        val green = (0 until bmp.width * bmp.height).filter { bmp.getPixel(it % bmp.width, it / bmp.width) == 0xFF00FF00.toInt() }
        val dp = app.resources.displayMetrics.density
        fun bounds(text: String, size: Float) = Rect().also { TextPaint().apply { textSize = size }.getTextBounds(text, 0, text.length, it) }
        // The expected left edge: the default text measured at 14 dp and centred, then moved by
        // the drag. For example, with a 300 px wide picture and a default text 100 px wide, x0 =
        // 100 + 30 = 130.
        val x0 = (bmp.width - bounds("表情包制作", 14 * dp).width()) / 2 + dx
        // The expected baseline lies 8 dp above the bottom, then moves 50 up with the drag.
        val y0 = bmp.height - (8 * dp).toInt() + dy
        val box = Rect(green.minOf { it % bmp.width }, green.minOf { it / bmp.width }, green.maxOf { it % bmp.width } + 1, green.maxOf { it / bmp.width } + 1)
        // Text bounds are measured from the baseline origin, so offsetting them by (x0, y0) gives
        // where DIY should be inked.
        val want = bounds("DIY", 44 * dp).apply { offset(x0, y0) }
        // Needs more than 100 green pixels, and each edge of their box within 3 px of the expected
        // one.
        assertTrue("$box vs $want", green.size > 100 && listOf(box.left - want.left, box.top - want.top, box.right - want.right, box.bottom - want.bottom).all { abs(it) <= 3 })

        // Recorded in tb_diy_file, and the open DIY list shows it on top.
        assertEquals(listOf(saved.path), rows())
        assertEquals(saved.path, (list.v<GridView>(R.id.list_view).adapter.getItem(0) as DiyEmojInfo).filePath)
        assertEquals(View.GONE, list.v<View>(R.id.no_data_view).visibility)
    }

    @Test
    fun centreButtonOffersDiyTypesAndAChosenPictureGoesToTheEditor() {
        // MainActivity's centre button shows the DIY-type dialog (before the licence check stops it).
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        main.v<View>(R.id.btn_diy).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SelectDiyTypeDialog)
        // Running the looper here lets the exception from MainActivity's check come out inside
        // assertThrows.
        assertThrows(RuntimeException::class.java) { waitUntil { false } }

        // A bare AppCompatActivity hosts a fresh dialog, apart from the stopped MainActivity.
        val host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val dialog = SelectDiyTypeDialog(host).apply { show() }
        val types = dialog.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { types.childCount == 2 }
        // Finds the one child of the two whose title matches and taps it.
        fun pick(title: String) = (0 until 2).map { types.getChildAt(it) }
            .single { it.findViewById<android.widget.TextView>(R.id.title).text == title }.performClick()
        pick("内置模板")
        assertEquals(DiyTemplateActivity::class.java.name, started().component!!.className)
        pick("自选")
        val fromFile = started()
        assertEquals(DiyFromFileActivity::class.java.name, fromFile.component!!.className)
        // Picking a type closes the dialog.
        waitUntil { !dialog.isShowing }

        // Denied: a toast, and the screen closes.
        val denied = Robolectric.buildActivity(DiyFromFileActivity::class.java, fromFile).setup().get()
        val ask = shadowOf(denied).lastRequestedPermission
        // Every requested permission is answered with -1, denied.
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { -1 })
        waitUntil { denied.isFinishing }
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast())

        // Granted: the picker opens; the picked picture goes on to the editor.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(DiyFromFileActivity::class.java, fromFile).setup().get()
        // With all three permissions held, the screen goes straight to a GET_CONTENT picker
        // started for a result.
        val chooser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val picked = png(File(app.cacheDir, "picked.png"), 0xFF123456.toInt(), 77, 55)
        // Handing back the picked file must finish the screen at once and start the editor.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(content(picked)))
        assertTrue(screen.isFinishing)
        val editor = Robolectric.buildActivity(CreateDiyEmojActivity::class.java, started()).setup().get()
        val image = editor.v<DiyTextImageView>(R.id.text_image_view)
        waitUntil { image.drawable != null }
        val shown = (image.drawable as BitmapDrawable).bitmap
        // The centre pixel keeps the picked colour, and the shown bitmap keeps the 77:55 ratio,
        // about 1.4, within 0.02.
        assertEquals(0xFF123456.toInt(), shown.getPixel(shown.width / 2, shown.height / 2))
        assertEquals(77f / 55, shown.width.toFloat() / shown.height, 0.02f)
    }
}
