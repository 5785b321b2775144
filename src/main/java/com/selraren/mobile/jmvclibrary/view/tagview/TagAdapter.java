package com.selraren.mobile.jmvclibrary.view.tagview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Data and views of a {@link CommonTagView}. Every data change re-lays out the attached tag views.
 * VH is created reflectively (no-arg ctor) like in BaseListAdapter.
 */
public abstract class TagAdapter<T, VH extends TagAdapter.TagViewHolder> {

    /** Told about data changes (the tag view). */
    interface OnDataChangedListener {
        void onDataChanged();
    }

    private final Context context;
    private List<T> data = new ArrayList<>();
    private final List<OnDataChangedListener> listeners = new ArrayList<>();

    public TagAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayoutId();

    public abstract void bindView(VH viewHolder, T data, int position);

    /** The backing list (mutable); call notifyDataSetChanged after changing it. */
    public List<T> getData() {
        return data;
    }

    /** Copies the list; null empties the adapter. */
    public void setData(List<T> list) {
        data = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    public void addData(T item, int index) {
        data.add(index, item);
        notifyDataSetChanged();
    }

    public void removeByPos(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void removeData(T item) {
        if (data.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public int count() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public void notifyDataSetChanged() {
        for (OnDataChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged();
        }
    }

    void registerListener(OnDataChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void unregisterListener(OnDataChangedListener listener) {
        listeners.remove(listener);
    }

    /** Inflates and binds the view of one tag. */
    View createView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        VH holder = BaseListAdapter.newHolder(getClass(), TagAdapter.class, 1, view);
        view.setTag(holder);
        bindView(holder, data.get(position), position);
        return view;
    }

    public static class TagViewHolder extends BaseListAdapter.BaseViewHolder {
        public TagViewHolder() {
        }
    }
}
