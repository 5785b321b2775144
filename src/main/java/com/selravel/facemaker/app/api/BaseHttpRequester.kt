package com.selravel.facemaker.app.api

import com.selraren.mobile.jmvclibrary.http.requester.BaseRequester
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback

/**
 * Base of the app's requests: all go to the server chosen in Api.
 */
abstract class BaseHttpRequester<T>(listener: ResultCallback<T>) : BaseRequester<T>(listener) {

    override fun getBaseUrl(): String = Api.baseUrl
}
