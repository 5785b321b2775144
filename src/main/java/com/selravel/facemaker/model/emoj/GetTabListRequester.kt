/*
 * Fetches the tab list from the route fixed by @Route, parses the "data" array into EmojTabInfo
 * objects and drops every tab whose url exactly equals an entry of the blackTab string array.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.EmojTabInfo
import org.json.JSONObject

@Route("api/tab")
class GetTabListRequester(listener: ResultCallback<List<EmojTabInfo>>) : BaseHttpRequester<List<EmojTabInfo>>(listener) {

    /**
     * This request needs no parameters, so nothing is added.
     */
    override fun onPutParams(params: MutableMap<String, Any>) {
    }

    // drops tabs whose url is in the blacklist
    override fun onDumpData(`in`: JSONObject): List<EmojTabInfo> {
        return JsonUtil.toList(`in`.optJSONArray("data"), EmojTabInfo::class.java)
            .filter {
                // This is exact, case-sensitive equality; the array holds non-null strings, so a
                // tab with a null url never matches and is kept.
                blackTabList.none { blackTab ->
                    blackTab == it.url
                }
            }
    }

    /**
     * Read from resources once, on the first filter call.
     */
    private val blackTabList: Array<String> by lazy {
        app.resources.getStringArray(R.array.blackTab)
    }
}
