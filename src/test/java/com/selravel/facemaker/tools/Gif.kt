package com.selravel.facemaker.tools

import android.widget.TextView
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.waitUntil
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/** A GIF read outside the app (javax.imageio): frame images, logical size, loop extension. */
class Gif(val frames: List<BufferedImage>, val width: Int, val height: Int, val loops: Boolean) {

    /** How many pixels differ clearly (beyond the encoder's colour rounding) in the top half and in the bottom quarter. */
    data class Changed(val top: Int, val bottom: Int)

    companion object {
        fun read(bytes: ByteArray): Gif {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = ImageIO.createImageInputStream(bytes.inputStream())
            val frames = (0 until reader.getNumImages(true)).map { reader.read(it) }
            val loops = (0 until frames.size).any { i ->
                val root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                val apps = root.getElementsByTagName("ApplicationExtension")
                (0 until apps.length).any { (apps.item(it) as IIOMetadataNode).getAttribute("applicationID") == "NETSCAPE" }
            }
            return Gif(frames, frames[0].width, frames[0].height, loops)
        }

        fun changed(a: BufferedImage, b: BufferedImage): Changed {
            fun far(p: Int, q: Int) = (0..16 step 8).sumOf { Math.abs((p shr it and 255) - (q shr it and 255)) } > 48
            fun count(y0: Int, y1: Int) = (y0 until y1).sumOf { y -> (0 until a.width).count { x -> far(a.getRGB(x, y), b.getRGB(x, y)) } }
            return Changed(count(0, a.height / 2), count(a.height * 3 / 4, a.height))
        }
    }
}

/** Lays the list out on a phone-sized area so that its rows exist. */
fun RecyclerView.layoutNow() {
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

/** The collected uris, as the app lists them. */
fun collected(): List<String?> {
    var list: List<CollectInfo>? = null
    app.getModel(CollectModel::class.java).listCollect(OnHttpResult<List<CollectInfo>>().onResultSuccess { list = it.t })
    waitUntil { list != null }
    return list!!.map { it.uri }
}
