/*
 * Requests version info from the api/client/checkUpdate route with no parameters and maps the
 * response's "data" object to AppVersionInfo, which then reaches the listener given to the
 * constructor.
 */
package com.selravel.facemaker.model.version

import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.entity.AppVersionInfo
import org.json.JSONObject

/**
 * <p>Description: 获取版本更新信息
 * <p>
 */
@Route("api/client/checkUpdate")
class GetAppVersionRequester(listener: ResultCallback<AppVersionInfo>) : BaseHttpRequester<AppVersionInfo>(listener) {

    override fun onPutParams(params: MutableMap<String, Any>) {}

    /**
     * Only the "data" object is mapped; fields outside it are not read here.
     */
    override fun onDumpData(`in`: JSONObject): AppVersionInfo = JsonUtil.toObject(`in`.optJSONObject("data"), AppVersionInfo::class.java)
}
