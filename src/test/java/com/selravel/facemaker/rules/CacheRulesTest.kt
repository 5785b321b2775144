/*
 * Fetches the home config, emoji groups, search results and GIF templates through their requesters
 * and checks how JsonUtil mapped the served JSON into entities. It then round-trips the lists
 * through SettingCacheModel under the keys the screens use. answer turns each callback into a
 * value by driving the looper, so the steps run one after another. The cache checks compare
 * read-back lists with the fresh ones through the entities' equals. A temporary change to type
 * shows that field is not carried by the stored form.
 */
package com.selravel.facemaker.rules

import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.Host
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.GROUP
import com.selravel.facemaker.entity.config.HomeConfigInfo
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.entity.search.SearchEmojInfo
import com.selravel.facemaker.entity.search.SearchRankInfo
import com.selravel.facemaker.model.config.GetHomeConfigRequester
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.model.emoj.SearchEmojRequester
import com.selravel.facemaker.model.gif.GetGifNewListRequester
import com.selravel.facemaker.app.api.OnHttpResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** JsonUtil reading the served entities, and SettingCacheModel keeping them as the screens cache them. */
@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun servedEntitiesParseAndSurviveTheCache() {
        // Obtained once; this one model instance holds every list put below.
        val cache = app.getModel(SettingCacheModel::class.java)

        // Nested object and a generic list of objects.
        val config = answer<HomeConfigInfo> { GetHomeConfigRequester(it).execute() }.t!!
        // notice is a nested object in the config; the non-null assertion fails the test if it was
        // not parsed.
        assertEquals("表情上新啦", config.notice!!.noticeTitle)
        assertEquals(listOf("表情交流一群", "表情交流二群"), config.joinGroupList.map { it.groupName })

        // @JsonField keys, lists nested in list elements; the first page holds two groups.
        val groups = answer<List<EmojGroupInfo>> { GetEmojGroupRequester("/tab/hot", 1, it).execute() }.t!!
        assertEquals(listOf("今日开心", "上班摸鱼"), groups.map { it.title })
        val first = groups[0].imageList[0]
        // uri is Api.baseUrl joined to path, so only the last expected value depends on the chosen
        // server.
        assertEquals(listOf("开心到飞起", "happy_fly.gif", "img/happy_fly.gif", Api.baseUrl + "img/happy_fly.gif"),
            listOf(first.desc, first.name, first.path, first.uri))
        assertEquals(4, groups[0].imageList.size)
        // Keys unlike the field names: out_id -> id, image_url -> uri.
        val found = answer<List<SearchEmojInfo>> { cb ->
            SearchEmojRequester("开心", 1, 20, false, OnHttpResult<List<SearchEmojInfo>>()
                .onHandleFinish { cb.onResult(it.code, it.t, it.msg) }).execute()
        }.t!![0]
        // [0] is the first hit; its path matches the group image's path above.
        assertEquals(listOf("happy_fly", Api.baseUrl + "img/happy_fly.gif", "img/happy_fly.gif"), listOf(found.id, found.uri, found.path))

        // Cached as HomeItemAdapter does; the @JsonTransparent type is not kept.
        first.type = 1
        cache.putList("cache_home_emoj_list_/tab/hot", groups)
        val cached = cache.getList("cache_home_emoj_list_/tab/hot", EmojGroupInfo::class.java)
        first.type = GROUP
        assertEquals(groups, cached)

        val templates = answer<List<GifTemplateInfo>> { cb ->
            GetGifNewListRequester(OnHttpResult<List<GifTemplateInfo>>()
                .onHandleFinish { cb.onResult(it.code, it.t, it.msg) }).execute()
        }.t!!
        // splitList holds nested objects inside each template; the first template has two parts,
        // frames 0 to 5 and 6 to 11.
        assertEquals(listOf(0 to 5, 6 to 11), templates[0].splitList.map { it.startFrame to it.endFrame })
        cache.putList("cache_new_gif_template_list", templates)
        // The template list round-trips under the new-template key with its nested split lists
        // intact.
        assertEquals(templates, cache.getList("cache_new_gif_template_list", GifTemplateInfo::class.java))

        // A missing "data" array reads as an empty list.
        assertEquals(emptyList<GifTemplateInfo>(), JsonUtil.toList(JSONObject("{\"code\":0}").optJSONArray("data"), GifTemplateInfo::class.java))

        // Search history, then the settings screen's reset with an empty list of strings.
        val history = listOf(SearchRankInfo("猫", 0), SearchRankInfo("晚安", 0))
        cache.putList("cache_search_key_history", history)
        assertEquals(history, cache.getList("cache_search_key_history", SearchRankInfo::class.java))
        // An empty list of strings saved under the history key must read back as no SearchRankInfo
        // entries.
        cache.saveState("cache_search_key_history", ArrayList<String>())
        assertTrue(cache.getList("cache_search_key_history", SearchRankInfo::class.java).isEmpty())
    }
}
