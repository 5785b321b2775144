package com.selravel.facemaker.app.util

import android.util.Log
import java.util.concurrent.Executors

/**
 * Runs tasks one at a time, in submit order, on one background thread.
 */
class SingleThreadPool {

    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SingleThreadPool").apply { isDaemon = true }
    }

    fun execute(runnable: Runnable) {
        executor.execute {
            // A failing task is logged so it does not take the process down.
            try {
                runnable.run()
            } catch (e: Exception) {
                Log.e("SingleThreadPool", "task failed", e)
            }
        }
    }
}
