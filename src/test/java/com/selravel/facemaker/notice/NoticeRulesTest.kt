/*
 * Checks, through ConfigModel with Host.setUp run first, that a notice fetched again by
 * getHomeConfig keeps its read flag, that NoticeOperator.syncToDb refuses a notice whose id is
 * empty, and that resetState marks the stored notice unread again. A registered listener records
 * each unread-count change in order. Each step waits for that list to grow before asserting, so
 * the steps must run in the order shown.
 */
package com.selravel.facemaker.notice

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.Host
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.config.NoticeInfo
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.model.config.NoticeOperator
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the notices rest on: a re-fetched notice keeps its read state, one without id is refused, reset. */
@RunWith(RobolectricTestRunner::class)
class NoticeRulesTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun refetchKeepsReadStateNoIdIsRefusedResetMarksUnread() {
        val config = app.getModel(ConfigModel::class.java)
        // Holds each count passed to onNoticeCountChange, in arrival order; later checks read it
        // by index, so an extra report would shift every later index.
        val counts = ArrayList<Int>()
        config.registerOnNoticeListener(object : ConfigModel.OnNoticeListener {
            override fun onNoticeCountChange(count: Int) { counts += count }
            override fun onNoticeChange(notice: NoticeInfo) {}
        })
        // Asks listNotice, then drives the main looper until the callback has set the list, so
        // earlier database writes have answered first.
        fun notices(): List<NoticeInfo> {
            var list: List<NoticeInfo>? = null
            config.listNotice(ResultCallback { _, l, _ -> list = l })
            waitUntil { list != null }
            return list!!
        }
        config.getHomeConfig()
        // The first fetch inserts one unread notice, so the first reported count is 1.
        waitUntil { counts == listOf(1) }
        assertEquals(listOf("表情交流一群", "表情交流二群"), config.joinGroupList.map { it.groupName })
        config.readNotice(notices().single(), null)
        waitUntil { counts == listOf(1, 0) }

        // Fetched again: updated in place, still read.
        config.getHomeConfig()
        // Waits on the size, not the value: the re-fetch reports 0 again, and comparing with the
        // list so far would already be true.
        waitUntil { counts.size == 3 }
        assertEquals(0, counts[2])
        assertEquals(listOf("notice_2" to true), notices().map { it.id to it.read })

        var code: Int? = null
        NoticeOperator().syncToDb(NoticeInfo(id = "", noticeTitle = "无编号"), ResultCallback { c, _, _ -> code = c })
        // The code is read right after the call with no wait, so the refusal is expected to be
        // answered before syncToDb returns.
        assertEquals(-6, code)
        config.resetState(null)
        waitUntil { counts.size == 4 }
        // After the reset the single stored notice is unread again, so the count goes back to 1
        // and its listed read flag is false.
        assertEquals(1, counts[3])
        assertEquals(listOf("notice_2" to false), notices().map { it.id to it.read })
    }
}
