/*
 * Builds two 200×200 ARGB bitmaps and captions one with GifHelper.addText. It encodes them with
 * GifHelper.encodeGif and GifEncoder.encode, decodes the files with GifDecoder and compares pixels
 * exactly. Native graphics mode makes bitmaps and text drawing produce real pixels. The temporary
 * folder rule gives each run fresh output files.
 */
package com.selravel.facemaker.rules

import android.graphics.Bitmap
import android.graphics.Color
import com.selraren.mobile.jmvclibrary.utils.gif.GifDecoder
import com.selraren.mobile.jmvclibrary.utils.gif.GifEncoder
import com.selraren.mobile.jmvclibrary.utils.gif.GifHelper
import com.selraren.mobile.jmvclibrary.utils.gif.OnProgressChangedListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.random.Random

/**
 * The GIF codec as the GIF makers use it: caption frames (GifHelper.addText), encode
 * (GifHelper.encodeGif / GifEncoder.encode), decode again (GifDecoder). Needs no server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifCodecRulesTest {

    /**
     * A JUnit rule on a Kotlin property needs the getter annotation for JUnit to find it.
     */
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Reads h rows starting at row y, row by row; with the defaults it returns the whole bitmap.
     */
    private fun Bitmap.pixels(y: Int = 0, h: Int = height) = IntArray(width * h).also { getPixels(it, 0, width, 0, y, width, h) }

    /**
     * Every test bitmap is 200×200, so pixels must hold exactly 40000 values.
     */
    private fun bitmap(pixels: IntArray) = Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)

    /**
     * Fails at once unless read reports STATUS_OK, then returns the decoder with its frames
     * loaded.
     */
    private fun decode(file: File) = GifDecoder().apply { assertEquals(GifDecoder.STATUS_OK, read(file.inputStream())) }

    /**
     * Searches the raw bytes for part, comparing each character's code as one byte, so only ASCII
     * text can match.
     */
    private fun File.holds(part: String) = readBytes().let { b -> (0..b.size - part.length).any { i -> part.indices.all { b[i + it] == part[it].code.toByte() } } }

    @Test
    fun framesSurviveEncodeAndDecodeAndCaptionsDrawAtTheBottom() {
        // Stripes of 200 colours, and 255 random colours with a transparent corner (LZW must reset its table).
        val random = Random(7)
        // The fixed seed gives the same colours and noise on every run; the top byte is forced to
        // full opacity.
        val colours = IntArray(255) { 0xFF000000.toInt() or random.nextInt(0x1000000) }
        // Index it is column it % 200 and row it / 200; their sum modulo 200 picks one of the
        // first 200 colours, giving diagonal stripes. For example, column 3, row 5 uses
        // colours[8].
        val stripes = bitmap(IntArray(200 * 200) { colours[(it % 200 + it / 200) % 200] })
        // The top-left 20×20 block is 0, fully transparent; every other pixel is one of the 255
        // colours chosen at random.
        val noise = bitmap(IntArray(200 * 200) { if (it % 200 < 20 && it / 200 < 20) 0 else colours[random.nextInt(255)] })

        val before = stripes.pixels()
        // The result is a new bitmap; the checks below show the source is unchanged and only the
        // lower rows differ.
        val captioned = GifHelper.addText(stripes, "好的", Color.WHITE, 36f)
        assertArrayEquals("source untouched", before, stripes.pixels())
        assertArrayEquals("top half untouched", stripes.pixels(0, 100), captioned.pixels(0, 100))
        // Rows 150 to 199 must differ somewhere, so the caption lands in the bottom quarter.
        assertFalse("caption drawn", stripes.pixels(150, 50).contentEquals(captioned.pixels(150, 50)))
        // A null caption yields pixels identical to the source.
        assertArrayEquals(before, GifHelper.addText(stripes, null, Color.WHITE, 36f).pixels())

        val loop = dir.newFile("loop.gif")
        var progress = 0f
        // Looping is on; the listener's last reported value must be 100.
        GifHelper.encodeGif(listOf(stripes, noise, captioned), loop.path, 0, true, OnProgressChangedListener { progress = it })
        assertEquals(100f, progress)
        val decoded = decode(loop)
        assertEquals(3, decoded.frameCount)
        assertEquals(200 to 200, decoded.getFrame(2)!!.let { it.width to it.height })
        // Stripes use only 200 colours, so the first frame decodes to exactly its source pixels.
        assertArrayEquals(before, decoded.getFrame(0)!!.pixels())
        // The noise frame, transparent corner included, must also come back exactly.
        assertArrayEquals(noise.pixels(), decoded.getFrame(1)!!.pixels())
        assertFalse(decoded.getFrame(0)!!.pixels(150, 50).contentEquals(decoded.getFrame(2)!!.pixels(150, 50)))
        // With looping on, the file contains the NETSCAPE2.0 application block.
        assertTrue("loops", loop.holds("NETSCAPE2.0"))

        val once = File(dir.root, "made/once.gif")
        // Written into a folder that does not exist yet; with looping off no such block is
        // written.
        GifEncoder.encode(listOf(noise, stripes), once.path, 16, false, null)
        assertFalse("plays once", once.holds("NETSCAPE2.0"))
        // Frames keep list order, so frame 1 here is the stripes.
        assertArrayEquals(before, decode(once).getFrame(1)!!.pixels())
    }
}
