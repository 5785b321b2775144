/*
 * Routes each TextWatcher event to an optional lambda set through the matching chainable setter,
 * and ignores events that have no lambda. One instance holds one lambda per event, so registering
 * again for the same event replaces the earlier one.
 */
package com.selravel.facemaker.view.listener

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher: TextWatcher {

    private var onChangedCallback: ((s: CharSequence?, start: Int, before: Int, count: Int) -> Unit)? = null
    private var beforeCallback: ((s: CharSequence?, start: Int, count: Int, after: Int) -> Unit)? = null
    private var afterCallback: ((s: Editable?) -> Unit)? = null

    override fun afterTextChanged(s: Editable?) {
        afterCallback?.invoke(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeCallback?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChangedCallback?.invoke(s, start, before, count)
    }

    /**
     * This has the same name as the override but takes a single function argument, so a call with
     * a lambda picks this setter and returns the watcher.
     */
    fun onTextChanged(callback: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit): SimpleTextWatcher {
        this.onChangedCallback = callback
        return this
    }

    fun beforeTextChanged(callback: (s: CharSequence?, start: Int, count: Int, after: Int) -> Unit): SimpleTextWatcher {
        this.beforeCallback = callback
        return this
    }

    fun afterTextChanged(callback:  (s: Editable?) -> Unit): SimpleTextWatcher {
        this.afterCallback = callback
        return this
    }

}
