package com.selraren.mobile.jmvclibrary.utils.kt.proxy

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Finds the view with id on first read, in the owner: an Activity, Dialog, View, Fragment (its
 * current view; found again when the fragment's view is recreated, and the last one found while it
 * has none), RecyclerView.ViewHolder or list holder (their item view).
 */
fun <V : View> bindView(@IdRes id: Int): ReadOnlyProperty<Any, V> = ViewDelegate(id)

private class ViewDelegate<V : View>(private val id: Int) : ReadOnlyProperty<Any, V> {

    private var root: View? = null
    private var view: V? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        val cached = view
        if (thisRef is Fragment && thisRef.view == null && cached != null) return cached
        val root: View? = if (thisRef is Fragment) thisRef.requireView() else null
        if (cached != null && root === this.root) return cached
        val found: View? = when (thisRef) {
            is Fragment -> root!!.findViewById(id)
            is Activity -> thisRef.findViewById(id)
            is Dialog -> thisRef.findViewById(id)
            is View -> thisRef.findViewById(id)
            is RecyclerView.ViewHolder -> thisRef.itemView.findViewById(id)
            is BaseListAdapter.BaseViewHolder -> thisRef.itemView?.findViewById(id)
            else -> throw IllegalArgumentException("bindView: unsupported owner ${thisRef.javaClass.name}")
        }
        checkNotNull(found) { "view '${property.name}' (id $id) not found in ${thisRef.javaClass.name}" }
        @Suppress("UNCHECKED_CAST")
        val result = found as V
        this.root = root
        view = result
        return result
    }
}
