package com.selraren.mobile.jmvclibrary.view.tagview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter;

/**
 * Data and views of a {@link CommonTagView}: a {@link BaseListAdapter} whose every data change
 * re-lays out the attached tag views. VH is created reflectively (no-arg ctor).
 */
public abstract class TagAdapter<T, VH extends TagAdapter.TagViewHolder> extends BaseListAdapter<T, VH> {

    public TagAdapter(Context context) {
        super(context);
    }

    public void addData(T item, int index) {
        getData().add(index, item);
        notifyDataSetChanged();
    }

    public void removeByPos(int position) {
        getData().remove(position);
        notifyDataSetChanged();
    }

    public void removeData(T item) {
        if (getData().remove(item)) {
            notifyDataSetChanged();
        }
    }

    public int count() {
        return getCount();
    }

    /** Inflates and binds the view of one tag. */
    View createView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
        VH holder = BaseListAdapter.newHolder(getClass(), TagAdapter.class, 1, view);
        view.setTag(holder);
        bindView(holder, getItem(position), position);
        return view;
    }

    public static class TagViewHolder extends BaseListAdapter.BaseViewHolder {
        public TagViewHolder() {
        }
    }
}
