package com.selravel.facemaker.rules

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.waitUntil

class Answer<T>(val code: Int, val t: T?, val msg: String?)

/** Starts [call] with a callback and runs the main looper until it has answered. */
fun <T> answer(call: (ResultCallback<T>) -> Unit): Answer<T> {
    var answer: Answer<T>? = null
    call(ResultCallback { code, t, msg -> answer = Answer(code, t, msg) })
    waitUntil { answer != null }
    return answer!!
}
