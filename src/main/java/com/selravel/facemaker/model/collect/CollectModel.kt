/*
 * Keeps the collected pictures through CollectInfoOperator: listing and lookups pass straight
 * through, while collect and uncollect first answer the caller's optional callback, then on code 0
 * tell every registered OnCollectStateChangeListener.
 */
package com.selravel.facemaker.model.collect

import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.entity.CollectInfo

/**
 * The collected pictures, with listeners told of every successful collect and uncollect.
 */
class CollectModel : BaseModel() {

    private val operator = CollectInfoOperator()

    private val listeners = ArrayList<OnCollectStateChangeListener>()

    fun listCollect(listener: ResultCallback<List<CollectInfo>>) {
        operator.list(listener)
    }

    fun collectImg(uri: String, listener: ResultCallback<CollectInfo>?) {
        operator.insert(uri, ResultCallback<CollectInfo> { code, info, msg ->
            listener?.onResult(code, info, msg)
            // A successful insert that returns no info tells no listener.
            if (code == 0 && info != null) {
                // A copy is iterated, so a listener may register or unregister inside its callback
                // without a ConcurrentModificationException.
                ArrayList(listeners).forEach { it.onCollect(info) }
            }
        })
    }

    fun uncollectImg(uri: String, listener: ResultCallback<Void>?) {
        operator.delete(uri, ResultCallback<Void> { code, t, msg ->
            listener?.onResult(code, t, msg)
            if (code == 0) {
                // Listeners get the uri that was passed in, not an id.
                ArrayList(listeners).forEach { it.onUncollect(uri) }
            }
        })
    }

    /**
     * Answers with code 0 and true or false; a null or empty uri gives code -1.
     */
    fun isUriExist(uri: String?, listener: ResultCallback<Boolean>) {
        operator.isUriExist(uri, listener)
    }

    fun registerOnCollectStateChangeListener(listener: OnCollectStateChangeListener) {
        // A second registration of the same listener is ignored, so it hears each event once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregisterOnCollectStateChangeListener(listener: OnCollectStateChangeListener) {
        listeners.remove(listener)
    }

    interface OnCollectStateChangeListener {
        fun onCollect(info: CollectInfo)
        fun onUncollect(uri: String)
    }
}
