package com.selravel.facemaker.view.adapter

import android.content.Context
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selraren.mobile.jmvclibrary.view.adapter.ViewBindingHolder

/**
 * A RecyclerView adapter over several item types: subclasses pick the type (getItemViewType) and
 * create a holder that inflates its own view; each holder binds its item.
 */
abstract class MultiItemAdapter<T, VH : ViewBindingHolder<T>>(context: Context) :
    BaseRecyclerAdapter<T, VH>(context) {

    /**
     * 0: nothing is inflated for the holders.
     */
    override fun getLayoutId(): Int = 0

    override fun onBindViewHolder(holder: VH, t: T, position: Int) {
        holder.onBindView(t, position, this)
    }
}
