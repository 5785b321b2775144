/*
 * Requests the full template list without parameters and maps the reply's "data" array into a list
 * of GifTemplateInfo that goes to the listener.
 */
package com.selravel.facemaker.model.gif

import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.listener.OnResultListener
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import org.json.JSONObject

@Route("api/template/listAll")
class GetGifNewListRequester(listener: OnResultListener<List<GifTemplateInfo>>) : BaseHttpRequester<List<GifTemplateInfo>>(listener) {

    override fun onPutParams(params: MutableMap<String, Any>) {
        // this request takes no parameters
    }

    /**
     * optJSONArray returns null instead of throwing when "data" is absent or not an array.
     */
    override fun onDumpData(`in`: JSONObject): List<GifTemplateInfo> =
            JsonUtil.toList(`in`.optJSONArray("data"), GifTemplateInfo::class.java)

}
