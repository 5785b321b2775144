/*
 * Requests one page of emoji items from a route given by the caller, parses the "data" array into
 * EmojInfo objects and removes items whose description contains a keyword from the blackKeywords
 * string array.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.EmojInfo
import org.json.JSONObject
import java.util.Locale

class GetEmojListRequester(
    private val route: String,
    private val page: Int,
    listener: ResultCallback<List<EmojInfo>>
) : BaseHttpRequester<List<EmojInfo>>(listener) {
    
    override fun onPutParams(params: MutableMap<String, Any>) {
        // The page number goes out as a string under the key "p".
        params.put("p", page.toString())
    }

    // drops items whose upper-cased description contains a blacklisted keyword
    override fun onDumpData(`in`: JSONObject): List<EmojInfo> {
        return JsonUtil.toList(`in`.optJSONArray("data"), EmojInfo::class.java)
            .filter {
                // Items with no description are kept; because the description is upper-cased
                // before the contains check, a lower-case keyword such as "abc" can never match.
                it.desc?.uppercase(Locale.getDefault())
                    ?.let { desc ->
                        blackKeywords.none {
                            desc.contains(it)
                        }
                    } ?: true
            }
    }

    /**
     * The route is appended straight after "api", so "/list" becomes "api/list".
     */
    override fun setRoute(): String = "api${route}"

    private val blackKeywords: Array<String> by lazy {
        // Read from resources on first use by this instance.
        app.resources.getStringArray(R.array.blackKeywords)
    }
}
