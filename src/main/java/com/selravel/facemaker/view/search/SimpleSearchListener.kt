/*
 * Implements SimpleSearchView.OnSearchListener by passing each of its four events to an optional
 * lambda, so a caller can handle only some of them. The setters store the lambda and return this
 * for chaining. Calling a setter again replaces the stored lambda, and an event with no lambda is
 * dropped.
 */
package com.selravel.facemaker.view.search

class SimpleSearchListener: SimpleSearchView.OnSearchListener {

    private var doSearchCallback: ((keyword: String) -> Unit)? = null
    private var searchEmptyCallback: (() -> Unit)? = null
    private var clearCallback: (() -> Unit)? = null
    private var contentChangedCallback: ((keyword: String) -> Unit)? = null

    override fun doSearch(content: String) {
        doSearchCallback?.invoke(content)
    }

    override fun searchContentEmpty() {
        searchEmptyCallback?.invoke()
    }

    override fun onClearContent() {
        clearCallback?.invoke()
    }

    override fun onContentChanged(content: String) {
        contentChangedCallback?.invoke(content)
    }

    /**
     * SimpleSearchView calls doSearch only with the trimmed, non-empty keyword from the search
     * action.
     */
    fun onDoSearch(callback: (keyword: String) -> Unit) : SimpleSearchListener {
        doSearchCallback = callback
        return this
    }

    fun onSearchContentEmpty(callback: () -> Unit) : SimpleSearchListener {
        searchEmptyCallback = callback
        return this
    }

    fun onClearContent(callback: () -> Unit) : SimpleSearchListener {
        clearCallback = callback
        return this
    }

    fun onContentChanged(callback: (keyword: String) -> Unit) : SimpleSearchListener {
        contentChangedCallback = callback
        return this
    }
}
