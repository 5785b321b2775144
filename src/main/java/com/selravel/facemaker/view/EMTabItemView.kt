/*
 * A tab item that reports double-clicks and long-clicks to a shared TabHostModel, tagged with the
 * item's tabKey. It does so only for events enabled in its bit mask. The mask starts from the
 * tabEvent attribute, defaulting to 0 (no events), and callers can change it with addEvent and
 * removeEvent using the TAB_EVENT flags below.
 */
package com.selravel.facemaker.view

import android.content.Context
import android.util.AttributeSet
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.view.TabItemView
import com.selravel.facemaker.R
import com.selravel.facemaker.model.tab.TabHostModel

/**
 * emtabhost条目
 */
class EMTabItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TabItemView(context, attrs, defStyleAttr) {

    private val tabHostModel by bindModel<TabHostModel>()
    /**
     * The -1 here is always replaced in init by the attribute value.
     */
    private var activeEvents: Int = -1
    private val key: String?

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.EMTabItemView)
        key = array.getString(R.styleable.EMTabItemView_tabKey)
        activeEvents = array.getInt(R.styleable.EMTabItemView_tabEvent, 0)
        array.recycle()
    }

    fun addEvent(event: Int) {
        // For example, a mask of 2 with addEvent(4) becomes 6.
        activeEvents = activeEvents or event
    }

    fun removeEvent(event: Int) {
        activeEvents = activeEvents and event.inv()
    }

    fun isAddEvent(event: Int) : Boolean {
        // This is true only when every bit of event is set. With a mask of 6, event 2 gives true
        // and event 8 gives false; event 0 always gives true.
        return activeEvents and event == event
    }

    override fun afterDoubleClick() {
        key?.takeIf { it.isNotEmpty() && isAddEvent(TAB_EVENT_DOUBLE_CLICK) }?.let {
            tabHostModel.onEvent(it, TAB_EVENT_DOUBLE_CLICK)
        }
    }

    /**
     * Returns true only when the long-click was forwarded. A non-empty key with long-click
     * disabled returns false without calling super, while a null or empty key defers to super.
     */
    override fun afterLongClick(): Boolean {
        return key?.let {
            if (it.isNotEmpty()) {
                if (isAddEvent(TAB_EVENT_LONG_CLICK)) {
                    tabHostModel.onEvent(it, TAB_EVENT_LONG_CLICK)
                    return true
                }
                return false
            }
            return super.afterLongClick()
        } ?: return super.afterLongClick()
    }
}

const val TAB_EVENT_NONE = 0
/**
 * The flags use separate bits starting at bit 1, so they combine with or and never overlap with
 * TAB_EVENT_NONE.
 */
const val TAB_EVENT_DOUBLE_CLICK = 1 shl 1
const val TAB_EVENT_LONG_CLICK = 1 shl 2
