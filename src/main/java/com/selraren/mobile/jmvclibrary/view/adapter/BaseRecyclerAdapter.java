package com.selraren.mobile.jmvclibrary.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list. getLayoutId() is inflated into the parent (not attached) and
 * handed to {@link #onCreateViewHolder(View, int, ViewGroup)}; a layout id of 0 passes null.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseRecyclerAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context context;
    private List<T> data = new ArrayList<>();

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayoutId();

    public abstract VH onCreateViewHolder(View view, int viewType, ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, T data, int position);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = getLayoutId();
        View view = layoutId == 0 ? null : LayoutInflater.from(context).inflate(layoutId, parent, false);
        return onCreateViewHolder(view, viewType, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** The backing list (mutable); call notifyDataSetChanged after changing it. */
    public List<T> getData() {
        return data;
    }

    /** Copies the list (it may be this adapter's own list); null empties the adapter. */
    public void setData(List<T> list) {
        data = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    public void addData(T item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addToFirst(T item) {
        data.add(0, item);
        notifyDataSetChanged();
    }

    public void removeData(T item) {
        if (data.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** The last item, or null when empty. */
    public T getLastItem() {
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}
