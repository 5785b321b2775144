/*
 * Fetches one page of search-ranking topics from the route fixed by the @Route annotation and
 * returns the "data" array parsed as SearchRankInfo. Unlike the other requesters, it applies no
 * filtering.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.search.SearchRankInfo
import org.json.JSONObject

@Route("/api/search/getRankTopic")
class GetSearchRankListRequester(
    private val page: Int = 1,
    private val pageSize: Int = 20,
    listener: ResultCallback<List<SearchRankInfo>>
) : BaseHttpRequester<List<SearchRankInfo>>(listener) {
    
    /**
     * With the defaults, this asks for page 1 with 20 entries; both values are sent as strings
     * under "page" and "size".
     */
    override fun onPutParams(params: MutableMap<String, Any>) {
        params.put("page", page.toString())
        params.put("size", pageSize.toString())
    }

    override fun onDumpData(`in`: JSONObject): List<SearchRankInfo> {
        return JsonUtil.toList(`in`.optJSONArray("data"), SearchRankInfo::class.java)
    }
}
