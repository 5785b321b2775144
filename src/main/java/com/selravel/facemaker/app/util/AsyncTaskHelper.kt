package com.selravel.facemaker.app.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs a block off the main thread and hands its result to a block on the main thread.
 */
object AsyncTaskHelper {

    private const val TAG = "AsyncTaskHelper"

    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, TAG).apply { isDaemon = true }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun execute(task: AsyncTaskKt<*>) {
        executor.execute { task.run() }
    }

    class AsyncTaskKt<T> {

        private var background: (() -> T?)? = null

        private var ui: ((T?) -> Unit)? = null

        fun runInBackground(block: () -> T?): AsyncTaskKt<T> {
            background = block
            return this
        }

        fun runOnUI(block: (T?) -> Unit): AsyncTaskKt<T> {
            ui = block
            return this
        }

        /**
         * A background exception is logged and reaches the UI block as null.
         */
        internal fun run() {
            val result = try {
                background?.invoke()
            } catch (e: Throwable) {
                Log.e(TAG, "background task failed", e)
                null
            }
            ui?.let { block -> mainHandler.post { block(result) } }
        }
    }
}
