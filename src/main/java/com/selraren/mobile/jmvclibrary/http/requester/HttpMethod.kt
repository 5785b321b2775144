/*
 * The two request verbs, each holding its uppercase method string.
 */
package com.selraren.mobile.jmvclibrary.http.requester

/**
 * 描述: Http请求类型
 */
enum class HttpMethod(val method:String) {

    GET("GET"),
    POST("POST");
}
