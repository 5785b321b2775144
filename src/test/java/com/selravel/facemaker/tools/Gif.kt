package com.selravel.facemaker.tools

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/** A GIF read outside the app (javax.imageio): its frames, and whether it loops (NETSCAPE extension). */
class Gif(bytes: ByteArray) {
    val frames: List<BufferedImage>
    val loops: Boolean

    init {
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes.inputStream())
        frames = (0 until reader.getNumImages(true)).map { reader.read(it) }
        loops = frames.indices.any { i ->
            val apps = (reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode)
                .getElementsByTagName("ApplicationExtension")
            (0 until apps.length).any { (apps.item(it) as IIOMetadataNode).getAttribute("applicationID") == "NETSCAPE" }
        }
    }

    /**
     * This GIF is [source] with a caption on the frames [captioned]: as many frames of the same size, looping;
     * those frames changed at the bottom only, the others as they were (beyond the encoder's colour rounding).
     */
    fun assertCaptioned(source: Gif, captioned: IntRange) {
        assertEquals(source.frames.size, frames.size)
        assertEquals(source.frames[0].width to source.frames[0].height, frames[0].width to frames[0].height)
        assertTrue(loops)
        frames.forEachIndexed { i, frame ->
            val a = source.frames[i]
            fun far(p: Int, q: Int) = (0..16 step 8).sumOf { Math.abs((p shr it and 255) - (q shr it and 255)) } > 48
            fun changed(y0: Int, y1: Int) = (y0 until y1).sumOf { y -> (0 until a.width).count { x -> far(a.getRGB(x, y), frame.getRGB(x, y)) } }
            val top = changed(0, a.height / 2)
            val bottom = changed(a.height * 3 / 4, a.height)
            if (i in captioned) assertTrue("frame $i captioned: $top/$bottom", top == 0 && bottom > 30)
            else assertEquals("frame $i plain", 0, top + bottom)
        }
    }
}

/** Lays the list out on a phone-sized area so that its rows exist. */
fun RecyclerView.layoutNow() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

/** A finger pulling the list down by [dy]. */
fun SmartRefreshLayout.pullDown(dy: Float) {
    val x = width / 2f
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
    for (i in 1..10) dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + dy * i / 10, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10f + dy, 0))
    waitUntil { state == RefreshState.None }
}

/** The DIY GIF sources recorded, as the model lists them. */
fun sources(): List<DiyGifSourceInfo> {
    var list: List<DiyGifSourceInfo>? = null
    app.getModel(GifDiyModel::class.java).listSourceFile(OnHttpResult<List<DiyGifSourceInfo>>().onResultSuccess { list = it.t })
    waitUntil { list != null }
    return list!!
}

/** The collected uris, as the app lists them. */
fun collected(): List<String?> {
    var list: List<CollectInfo>? = null
    app.getModel(CollectModel::class.java).listCollect(OnHttpResult<List<CollectInfo>>().onResultSuccess { list = it.t })
    waitUntil { list != null }
    return list!!.map { it.uri }
}
