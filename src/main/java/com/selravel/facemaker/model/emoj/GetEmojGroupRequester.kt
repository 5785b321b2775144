/*
 * Requests one page of emoji groups from a route given by the caller, parses the "data" array into
 * EmojGroupInfo objects and removes groups whose title hits a keyword from the blackKeywords
 * string array before they reach the listener.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.EmojGroupInfo
import org.json.JSONObject
import java.util.Locale

class GetEmojGroupRequester(
    private val route: String,
    private val page: Int, listener: ResultCallback<List<EmojGroupInfo>>
) : BaseHttpRequester<List<EmojGroupInfo>>(listener) {

    override fun onPutParams(params: MutableMap<String, Any>) {
        // The page number is sent as a string under the key "p".
        params.put("p", page.toString())
    }

    // drops groups whose upper-cased title contains a blacklisted keyword
    override fun onDumpData(`in`: JSONObject): List<EmojGroupInfo> {
        return JsonUtil.toList(`in`.optJSONArray("data"), EmojGroupInfo::class.java)
            .filter {
                // A null title keeps the group; matching is a case-sensitive contains on the
                // upper-cased title, so a keyword only matches if it is stored in upper case.
                it.title?.uppercase(Locale.getDefault())?.let { title ->
                    blackKeywords.none {
                        title.contains(it)
                    }
                } ?: true
            }
    }

    /**
     * No separator is added, so a route of "/hot" gives "api/hot".
     */
    override fun setRoute(): String = "api${route}"

    /**
     * Loaded from resources on first use and kept for the life of this requester.
     */
    private val blackKeywords: Array<String> by lazy {
        app.resources.getStringArray(R.array.blackKeywords)
    }
}
