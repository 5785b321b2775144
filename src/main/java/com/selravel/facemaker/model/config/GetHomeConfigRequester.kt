package com.selravel.facemaker.model.config

import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.config.HomeConfigInfo
import org.json.JSONObject

@Route("api/home/getHomeConfig")
class GetHomeConfigRequester(listener : ResultCallback<HomeConfigInfo>) : BaseHttpRequester<HomeConfigInfo>(listener) {

    /**
     * This request sends no parameters.
     */
    override fun onPutParams(params: MutableMap<String, Any>) {
    }

    /**
     * Only the "data" object of the response is parsed; optJSONObject yields null when that key is
     * absent.
     */
    override fun onDumpData(json : JSONObject) : HomeConfigInfo = JsonUtil.toObject(json.optJSONObject("data"), HomeConfigInfo::class.java)

}
