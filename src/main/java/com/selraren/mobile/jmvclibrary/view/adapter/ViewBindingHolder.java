/*
 * RecyclerView holder that keeps the Context it was built with and leaves binding one item, given
 * its position and an adapter, to each subclass.
 */
package com.selraren.mobile.jmvclibrary.view.adapter;

import android.content.Context;
import android.view.View;

/** A RecyclerView holder that binds its own item. */
public abstract class ViewBindingHolder<T> extends BaseRecyclerAdapter.BaseViewHolder {

    private final Context context;

    public ViewBindingHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void onBindView(T info, int position, BaseRecyclerAdapter<?, ?> adapter);
}
