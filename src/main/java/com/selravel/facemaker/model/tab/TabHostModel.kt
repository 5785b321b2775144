/*
 * Keeps string-keyed lists of tab listeners: hangOnEvent registers a listener under a key, onEvent
 * passes a tab event to every listener under that key in registration order, and hangUpEvent
 * removes one.
 */
package com.selravel.facemaker.model.tab

import com.selraren.mobile.jmvclibrary.app.BaseModel

class TabHostModel : BaseModel() {

    interface OnTabItemEventListener {
        fun onClick(tabEvent: Int)
    }

    private val eventListenerMap: HashMap<String, ArrayList<OnTabItemEventListener>> = HashMap()

    fun onEvent(key: String, tabEvent: Int) {
        val listeners = eventListenerMap[key]
        if (listeners != null) {
            listeners.forEach {
                it.onClick(tabEvent)
            }
        }
    }

    fun hangOnEvent(key: String, listener: OnTabItemEventListener) {
        var listeners = eventListenerMap[key]
        // Duplicates are kept, so a listener added twice is notified twice per event.
        listeners?.add(listener) ?: run {
            listeners = ArrayList()
            listeners?.add(listener)
            eventListenerMap[key] = listeners!!
        }
    }

    fun hangUpEvent(key: String, listener: OnTabItemEventListener) {
        val listeners = eventListenerMap[key]
        // Removes one occurrence; unknown keys are ignored and emptied lists stay in the map.
        listeners?.remove(listener)
    }

}
