/*
 * Requests the tools list from the api/tools/list route with a GET that carries no parameters,
 * then turns the reply's "data" array into ToolsInfo objects for the callback.
 */
package com.selravel.facemaker.model.tab

import com.selraren.mobile.jmvclibrary.http.requester.HttpMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.RequestMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.tools.ToolsInfo
import org.json.JSONObject

@Route("api/tools/list")
@RequestMethod(HttpMethod.GET)
class GetToolsListRequester(listener: ResultCallback<List<ToolsInfo>>)
    : BaseHttpRequester<List<ToolsInfo>>(listener){

    override fun onPutParams(params: MutableMap<String, Any>) {
    }

    override fun onDumpData(`in`: JSONObject): List<ToolsInfo> {
        // optJSONArray gives null when "data" is absent or is not an array, so the conversion
        // receives that null rather than this line throwing.
        return JsonUtil.toList<ToolsInfo>(`in`.optJSONArray("data"), ToolsInfo::class.java)
    }

}
