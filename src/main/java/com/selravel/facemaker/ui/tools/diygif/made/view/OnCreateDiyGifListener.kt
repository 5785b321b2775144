/*
 * Reports GIF creation in three steps: start, integer progress, and the finished GifMadeInfo.
 * Simple implements the interface with optional lambdas, and any event whose lambda is unset does
 * nothing.
 */
package com.selravel.facemaker.ui.tools.diygif.made.view

import com.selravel.facemaker.entity.diy.GifMadeInfo

interface OnCreateDiyGifListener {
    fun onStartCreate()

    fun onProgressChanged(progress : Int)

    fun onCreated(madeInfo : GifMadeInfo)


    class Simple : OnCreateDiyGifListener {
        private var onStartCallback : (()->Unit)? = null
        private var onProgressCallback : ((Int)->Unit)? = null
        private var onCreatedCallback : ((GifMadeInfo)->Unit)? = null

        // The ?: Unit keeps the expression body typed Unit when no lambda is set.
        override fun onStartCreate() = onStartCallback?.invoke() ?: Unit

        override fun onProgressChanged(progress: Int) = onProgressCallback?.invoke(progress) ?: Unit

        override fun onCreated(madeInfo: GifMadeInfo) = onCreatedCallback?.invoke(madeInfo) ?: Unit

        // Each setter replaces any earlier lambda and returns this, so calls chain, as in
        // Simple().onStartCreate { }.onCreated { }.
        fun onStartCreate(callback : ()->Unit) : Simple {
            onStartCallback = callback
            return this
        }

        fun onProgressChanged(callback: (Int)->Unit) : Simple {
            onProgressCallback = callback
            return this
        }

        fun onCreated(callback: (GifMadeInfo)->Unit) : Simple {
            onCreatedCallback = callback
            return this
        }

    }
}
