/*
 * Wraps an existing uncaught-exception handler: each crash goes to ExceptionActivity.record first,
 * then to the wrapped handler.
 */
package com.selraren.mobile.jmvclibrary.app.exception

/**
 * 描述: 异常处理
 */
class CrashHandler(private val handler: Thread.UncaughtExceptionHandler) :
    Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        // 记录错误
        ExceptionActivity.record(e!!)

        // 默认处理
        handler.uncaughtException(t, e)
    }
}
