/*
 * Builds a POST request to the checkFake route that carries this app's signing certificate SHA1
 * fingerprint as the appSign parameter, and hands the server's JSON reply unchanged to the
 * callback through BaseHttpRequester.
 */
package com.selravel.facemaker.model.tab

import com.selraren.mobile.jmvclibrary.http.requester.HttpMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.RequestMethod
import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.app.api.BaseHttpRequester
import com.selravel.facemaker.model.ThirdPartsModel
import org.json.JSONObject

@Route("api/client/checkFake")
@RequestMethod(HttpMethod.POST)
class CheckFakeRequester(listener: ResultCallback<JSONObject>)
    : BaseHttpRequester<JSONObject>(listener) {

    private val thirdPartsModel: ThirdPartsModel by bindModel(ThirdPartsModel::class.java)

    override fun onPutParams(params: MutableMap<String, Any>) {
        // When the fingerprint lookup yields null, an empty string is sent so the parameter is
        // always present.
        params["appSign"] = thirdPartsModel.getCertificateSHA1Fingerprint() ?: ""
    }

    override fun onDumpData(`in`: JSONObject): JSONObject {
        return `in`
    }
}
