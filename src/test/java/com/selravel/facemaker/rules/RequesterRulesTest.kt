package com.selravel.facemaker.rules

import com.selravel.facemaker.Host
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.search.SearchRankInfo
import com.selravel.facemaker.model.config.GetHomeConfigRequester
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.model.emoj.GetSearchRankListRequester
import com.selravel.facemaker.model.tab.CheckFakeRequester
import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BaseRequester/BaseHttpRequester and OnHttpResult: the envelope's code picks the branch, in order. */
@RunWith(RobolectricTestRunner::class)
class RequesterRulesTest {

    @Before
    fun setUp() = Host.setUp()

    private val steps = ArrayList<String>()

    private fun <T> tracked(): OnHttpResult<T> = OnHttpResult<T>()
        .onPreHandleResult { steps += "pre ${it.code}" }
        .onResultSuccess { steps += "success" }
        .onResultFailed { steps += "failed ${it.msg}" }
        .onHandleFinish { steps += "finish" }

    private fun runUntilFinished(execute: () -> Unit): List<String> {
        steps.clear()
        execute()
        waitUntil { "finish" in steps }
        return ArrayList(steps)
    }

    @Test
    fun codeZeroDumpsDataOtherCodesFailWithMessageNetworkFailureIsMinusOne() {
        // The one route written with a leading slash; code 0 hands the parsed data to success.
        var ranks: List<SearchRankInfo>? = null
        val rankResult = tracked<List<SearchRankInfo>>()
            .onResultSuccess { ranks = it.t; steps += "success" }
        assertEquals(listOf("pre 0", "success", "finish"),
            runUntilFinished { GetSearchRankListRequester(1, 3, rankResult).execute() })
        assertEquals(3, ranks!!.size)
        assertEquals("开心", ranks!![0].keyword)
        assertTrue(ranks!!.zipWithNext().all { (a, b) -> a.count >= b.count })

        // A non-zero code (-7 for the licence check, sent as POST) fails with the server's message.
        assertEquals(listOf("pre -7", "failed 当前安装包未通过正版校验，请到应用市场下载正版", "finish"),
            runUntilFinished { CheckFakeRequester(tracked()).execute() })

        // A route the server doesn't serve: its HTTP error is -1.
        assertEquals(listOf("pre -1", "failed HTTP 404", "finish"),
            runUntilFinished { GetEmojGroupRequester("/tab/none", 1, tracked()).execute() })

        // No server to reach: -1, still through pre, failed and finish.
        ServerSettingConfig.saveServerAddress(Api.ServerConfig.SERVER_TEST)
        val offline = runUntilFinished { GetHomeConfigRequester(tracked()).execute() }
        assertEquals(3, offline.size)
        assertEquals("pre -1", offline[0])
        assertTrue(offline[1].startsWith("failed "))
    }
}
