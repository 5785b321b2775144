package com.selraren.mobile.jmvclibrary.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ListView/GridView. The holder VH is created reflectively (no-arg ctor) from the
 * generic superclass and gets the inflated item view in {@link BaseViewHolder#itemView}.
 */
public abstract class BaseListAdapter<T, VH extends BaseListAdapter.BaseViewHolder> extends android.widget.BaseAdapter {

    private final Context context;
    private List<T> data = new ArrayList<>();

    public BaseListAdapter(Context context) {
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

    /** Copies the list (it may be this adapter's own list); null empties the adapter. */
    public void setData(List<T> list) {
        data = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    public void addData(List<? extends T> list) {
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addToFirst(T item) {
        data.add(0, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null || !(convertView.getTag() instanceof BaseViewHolder)) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
            holder = newHolder(getClass(), BaseListAdapter.class, 1, convertView);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindView(holder, data.get(position), position);
        return convertView;
    }

    /**
     * Creates the holder whose class is type argument {@code index} of {@code base} as extended by
     * {@code adapterClass}, and attaches {@code itemView}.
     */
    @SuppressWarnings("unchecked")
    public static <H extends BaseViewHolder> H newHolder(Class<?> adapterClass, Class<?> base, int index, View itemView) {
        Class<?> holderClass = null;
        for (Class<?> c = adapterClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == base) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[index];
                if (arg instanceof ParameterizedType) {
                    arg = ((ParameterizedType) arg).getRawType();
                }
                if (arg instanceof Class) {
                    holderClass = (Class<?>) arg;
                }
                break;
            }
        }
        if (holderClass == null) {
            throw new IllegalStateException("cannot resolve the view holder class of " + adapterClass.getName());
        }
        try {
            Constructor<?> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            H holder = (H) constructor.newInstance();
            holder.itemView = itemView;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holderClass.getName() + " (needs a no-arg constructor)", e);
        }
    }

    /** List item holder: subclasses need a no-arg constructor; itemView is set by the adapter. */
    public static class BaseViewHolder {
        public View itemView;

        public BaseViewHolder() {
        }

        public View getItemView() {
            return itemView;
        }
    }
}
