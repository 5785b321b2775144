/*
 * Checks what GifDiyModel accepts, refuses and lists for DIY GIF sources. The call helper turns
 * each callback into its code and message and waits for it. A listener registered first records
 * the uri of each created source. The test compares that create order with the stored list and
 * finds the copied files by those uris.
 */
package com.selravel.facemaker.tools

import android.net.Uri
import com.selravel.facemaker.Host
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules under DIY GIF sources: what GifDiyModel stores, refuses and reports. */
@RunWith(RobolectricTestRunner::class)
class GifSourceRulesTest {

    @Before
    fun setUp() = Host.setUp()

    /**
     * A getter, so each use calls app.getModel again after setUp has run.
     */
    private val model get() = app.getModel(GifDiyModel::class.java)

    /** Runs one model call and gives back its (code, msg). */
    private fun <T> call(action: (OnHttpResult<T>) -> Unit): Pair<Int, String?> {
        var answer: Pair<Int, String?>? = null
        // answer stays null until onHandleFinish fires, so waitUntil below holds call until the
        // model has answered.
        action(OnHttpResult<T>().onHandleFinish { answer = it.code to it.msg })
        waitUntil { answer != null }
        return answer!!
    }

    @Test
    fun refusesEmptyMissingAndRepeatedSourcesAndListsNewestFirst() {
        // onCreate fills this in create order. Index 0 is the local gif, 1 the web address and 2
        // the copy from b/.
        val created = mutableListOf<String>()
        model.registerOnDiyGifSourceChangeListener(object : GifDiyModel.OnDiyGifSourceChangeListener {
            override fun onCreate(diyGifSourceInfo: DiyGifSourceInfo) { created += diyGifSourceInfo.uri }
            override fun onUpdate(diyGifSourceInfo: DiyGifSourceInfo) {}
            override fun onDelete(id: Long) {}
        })
        // This file has three bytes. Its copy's length of 3 tells it apart from the four-byte
        // b/a.gif added later.
        val gif = File(app.cacheDir, "a.gif").apply { writeBytes(byteArrayOf(71, 73, 70)) }
        val web = Api.baseUrl + "img/tpl_nod.gif"

        assertEquals(-1, call<DiyGifSourceInfo> { model.addNewSource("", 0, it) }.first)
        assertEquals(-3 to "图片不存在", call<DiyGifSourceInfo> { model.addNewSource(Uri.fromFile(File(app.cacheDir, "no.gif")).toString(), 0, it) })
        assertEquals(0, call<DiyGifSourceInfo> { model.addNewSource(Uri.fromFile(gif).toString(), 0, it) }.first)
        // A second add of the same file uri is refused. The same-named file from b/ below is still
        // accepted.
        assertEquals(-6 to "已存在该数据", call<DiyGifSourceInfo> { model.addNewSource(Uri.fromFile(gif).toString(), 0, it) })
        // A web address is added with type 1, and its stored uri stays the address itself.
        assertEquals(0, call<DiyGifSourceInfo> { model.addNewSource(web, 1, it) }.first)

        val list = sources()
        // The local source appears under the uri onCreate reported, which is the path later read
        // as a file.
        assertEquals(listOf(web, created[0]), list.map { it.uri })
        assertEquals(listOf(1, 0), list.map { it.type })
        // Both adds succeeded, so onCreate fired once for each and never for the three refused
        // calls.
        assertEquals(list.reversed().map { it.uri }, created)

        // Deleted twice, a source is no longer there the second time.
        assertEquals(0, call<Void> { model.deleteSource(list[0], it) }.first)
        // list[0] is the web source. The second delete of it gives -6 with a message of its own.
        assertEquals(-6 to "删除失败", call<Void> { model.deleteSource(list[0], it) })

        // A picture of the same name from another folder gets its own copy, and deleting it leaves the first one's.
        val other = File(app.cacheDir, "b/a.gif").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(71, 73, 70, 56)) }
        assertEquals(0, call<DiyGifSourceInfo> { model.addNewSource(Uri.fromFile(other).toString(), 0, it) }.first)
        // A length of 4 shows the b/ file was copied, not matched to the earlier 3-byte copy.
        assertEquals(4L, File(created[2]).length())
        assertEquals(0, call<Void> { model.deleteSource(sources().single { it.uri == created[2] }, it) }.first)
        assertEquals(3L, File(created[0]).length())
    }
}
