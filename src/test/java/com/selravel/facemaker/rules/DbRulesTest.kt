/*
 * Exercises CollectModel, GifDiyModel and ConfigModel against the app database. Each call becomes
 * an Answer through answer, so the calls run strictly in sequence. The codes asserted are 0 for
 * success, -6 for a duplicate or a row that is not there, and -1 for an empty or null address,
 * checked with their messages where given. Rows stay stored for the rest of a test, so each
 * assertion depends on the ones before it.
 */
package com.selravel.facemaker.rules

import com.selravel.facemaker.Host
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database operators behind the models: duplicates and missing rows answer with their codes. */
@RunWith(RobolectricTestRunner::class)
class DbRulesTest {

    @Before
    fun setUp() = Host.setUp()

    /**
     * Pairs code with message so one assertEquals checks both.
     */
    private fun <T> Answer<T>.codeAndMsg() = code to msg

    @Test
    fun duplicatesAndMissingRowsOfCollectsAndGifSources() {
        // The first task comes right after the app started opening its database.
        val collect = app.getModel(CollectModel::class.java)
        // uri is collected; other is never collected and later becomes a GIF source.
        val uri = Api.baseUrl + "img/haha.png"
        val other = Api.baseUrl + "img/ok.png"
        assertEquals(uri, answer<CollectInfo> { collect.collectImg(uri, it) }.t!!.uri)
        // Collecting the same uri again is refused with -6 and a message instead of adding a
        // second row.
        assertEquals(-6 to "已收藏该表情", answer<CollectInfo> { collect.collectImg(uri, it) }.codeAndMsg())
        assertEquals(true, answer<Boolean> { collect.isUriExist(uri, it) }.t)
        assertEquals(false, answer<Boolean> { collect.isUriExist(other, it) }.t)
        // An empty uri gives code -1 rather than a false answer.
        assertEquals(-1, answer<Boolean> { collect.isUriExist("", it) }.code)
        assertEquals(listOf(uri), answer<List<CollectInfo>> { collect.listCollect(it) }.t!!.map { it.uri })
        assertEquals(0 to "删除成功", answer<Void> { collect.uncollectImg(uri, it) }.codeAndMsg())
        // Deleting a collect that is already gone answers -6.
        assertEquals(-6, answer<Void> { collect.uncollectImg(uri, it) }.code)
        assertEquals(0, answer<List<CollectInfo>> { collect.listCollect(it) }.t!!.size)

        val gifs = app.getModel(GifDiyModel::class.java)
        // The returned source carries the id the database gave it, used for the lookups below.
        val source = answer<DiyGifSourceInfo> { gifs.addNewSource(other, 1, it) }.t!!
        assertEquals(-6 to "已存在该数据", answer<DiyGifSourceInfo> { gifs.addNewSource(other, 1, it) }.codeAndMsg())
        // A null uri is refused with -1.
        assertEquals(-1, answer<DiyGifSourceInfo> { gifs.addNewSource(null, 1, it) }.code)
        assertEquals(other, answer<DiyGifSourceInfo> { gifs.findSourceById(source.id, it) }.t!!.uri)
        // source.id + 1 is expected to match no stored source, which answers -6.
        assertEquals(-6, answer<DiyGifSourceInfo> { gifs.findSourceById(source.id + 1, it) }.code)
        assertEquals(0, answer<Void> { gifs.deleteSource(source, it) }.code)
        // A second delete of the same source answers -6 with a message of its own.
        assertEquals(-6 to "删除失败", answer<Void> { gifs.deleteSource(source, it) }.codeAndMsg())
    }

    @Test
    fun homeConfigNoticeIsInsertedThenUpdatedKeepingItsReadState() {
        val config = app.getModel(ConfigModel::class.java)
        // Each waitUntil below compares the whole recorded list, so an extra or missing report
        // makes the wait fail.
        val counts = ArrayList<Int>()
        config.registerOnNoticeListener(object : ConfigModel.OnNoticeListener {
            override fun onNoticeCountChange(count: Int) { counts += count }
            override fun onNoticeChange(notice: NoticeInfo) {}
        })
        // Before any fetch no notice is stored, so the unread count starts at 0.
        assertEquals(0, answer<Int> { config.getUnreadCount(it) }.t)

        config.getHomeConfig()           // notice_2 is new: inserted unread
        waitUntil { counts == listOf(1) }
        val notice = answer<List<NoticeInfo>> { config.listNotice(it) }.t!!.single()
        assertEquals("notice_2" to "表情上新啦", notice.id to notice.noticeTitle)
        assertEquals(0, answer<NoticeInfo> { config.readNotice(notice, it) }.code)
        waitUntil { counts == listOf(1, 0) }

        // The re-fetch updates the existing row; the listener reports 0 again because the read
        // flag survived.
        config.getHomeConfig()           // now stored: updated, still read
        waitUntil { counts == listOf(1, 0, 0) }
        assertEquals(true, answer<List<NoticeInfo>> { config.listNotice(it) }.t!!.single().read)

        // A notice whose id matches no row cannot be read: -6, and the recorded counts below show
        // no report for it.
        assertEquals(-6, answer<NoticeInfo> { config.readNotice(NoticeInfo(id = "gone"), it) }.code)
        config.resetState(null)
        // resetState marks the stored notice unread, so the fourth report is 1.
        waitUntil { counts == listOf(1, 0, 0, 1) }
    }
}
