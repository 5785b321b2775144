/*
 * Sends a GET search request with a keyword, page number, page size and an agreement flag, and
 * turns the reply's "data" array into a list of SearchEmojInfo for the listener. onPutParams fills
 * the outgoing parameters, onDumpData maps the parsed reply, and parseMessage picks a fixed
 * message based on the reply's code.
 */
package com.selravel.facemaker.model.emoj

import com.selraren.mobile.jmvclibrary.http.requester.HttpMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.RequestMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.listener.OnResultListener
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.search.SearchEmojInfo
import org.json.JSONObject

@RequestMethod(HttpMethod.GET)
@Route("api/search")
class SearchEmojRequester(private val keyword: String,
                          private val page: Int,
                          private val pageSize: Int,
                          private val agree: Boolean,
                          listener: OnResultListener<List<SearchEmojInfo>>)
    : BaseHttpRequester<List<SearchEmojInfo>>(listener) {

    override fun onPutParams(params: MutableMap<String, Any>) {
        params.put("keyword", keyword)
        // Numbers go out as strings, and the page size uses the key "size", so a page of 20 is
        // sent as size=20.
        params.put("page", page.toString())
        params.put("size", pageSize.toString())
        // The flag is sent as "1" or "0", not as a boolean.
        params.put("agreeToTank", if (agree) "1" else "0")
    }

    override fun onDumpData(`in`: JSONObject): List<SearchEmojInfo> = JsonUtil.toList(`in`.optJSONArray("data"), SearchEmojInfo::class.java)

    /**
     * Only code 0 gives the success text; every other code gets the same fixed error text,
     * whatever the server sent.
     */
    override fun parseMessage(jsonObject: JSONObject) = if (parseCode(jsonObject) == 0) "请求成功" else "网络不给力，请稍后再试"

}
