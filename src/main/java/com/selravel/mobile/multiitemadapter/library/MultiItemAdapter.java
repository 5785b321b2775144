/*
 * Feeds a ListView from one list of MultiItem values. Registered item types are collected once, on
 * first use, and each type's index in that list becomes the ListView view type, so a recycled row
 * is handed back only for an item of the same type. getView creates a holder by reflection when a
 * row is new, inflates its layout and stores the holder in the row's tag; later binds reuse it.
 */
package com.selravel.mobile.multiitemadapter.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over items of several types. Subclasses register the item types in
 * {@link #initItemType(List)} and map each to a holder class in
 * {@link #getViewHolderByItemType(Integer)}; holders are created by their no-arg constructor.
 */
public abstract class MultiItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<MultiItem> data = new ArrayList<>();
    /**
     * Filled on first use; registration order fixes the view-type numbers.
     */
    private List<Integer> typeList;

    public MultiItemAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Adds every item type this adapter shows to typeList. */
    protected abstract void initItemType(List<Integer> typeList);

    public abstract Class<? extends ViewHolder<MultiItem>> getViewHolderByItemType(Integer itemType);

    private List<Integer> getTypeList() {
        if (typeList == null) {
            typeList = new ArrayList<>();
            initItemType(typeList);
        }
        return typeList;
    }

    /** The backing list (mutable); call notifyDataSetChanged after changing it. */
    public List<MultiItem> getData() {
        return data;
    }

    public void setData(List<? extends MultiItem> list) {
        // Copied first so passing getData() itself works: clearing data would otherwise empty the
        // argument too.
        List<MultiItem> copy = list == null ? new ArrayList<MultiItem>() : new ArrayList<MultiItem>(list);
        data.clear();
        data.addAll(copy);
        notifyDataSetChanged();
    }

    public void addData(List<? extends MultiItem> list) {
        if (list != null) {
            // A null list changes nothing but still refreshes the list.
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public MultiItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type; with none registered, getItemViewType throws for
        // any item.
        return Math.max(1, getTypeList().size());
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the item's type to its registration index, e.g. types registered as [10, 20] give
        // view type 1 for an item of type 20, within ListView's range of 0 to getViewTypeCount() -
        // 1.
        int index = getTypeList().indexOf(data.get(position).getItemType());
        if (index < 0) {
            throw new IllegalStateException("item type not registered in initItemType: " + data.get(position).getItemType());
        }
        return index;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        MultiItem item = data.get(position);
        ViewHolder<MultiItem> holder;
        // ListView returns only rows of the same view type, so a tagged holder is of the right
        // class for this item.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder<MultiItem>) convertView.getTag();
        } else {
            holder = createHolder(getViewHolderByItemType(item.getItemType()));
            // attachToRoot false takes layout params from the parent while leaving the attaching
            // to the ListView.
            convertView = LayoutInflater.from(context).inflate(holder.getLayoutId(), parent, false);
            holder.itemView = convertView;
            convertView.setTag(holder);
        }
        holder.onBindView(this, item, position);
        return convertView;
    }

    private static ViewHolder<MultiItem> createHolder(Class<? extends ViewHolder<MultiItem>> holderClass) {
        try {
            Constructor<? extends ViewHolder<MultiItem>> constructor = holderClass.getDeclaredConstructor();
            // Private constructors work too; a non-static inner holder class fails here because
            // its constructor takes the outer instance.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holderClass.getName() + " (needs a no-arg constructor)", e);
        }
    }

    /** Holder of one item type; itemView is set by the adapter before binding. */
    public abstract static class ViewHolder<T> extends BaseListAdapter.BaseViewHolder {

        /**
         * Inflated once for each new row, not on every bind.
         */
        public abstract int getLayoutId();

        /**
         * Called on every getView, for new and recycled rows alike, so it must set every view
         * state that depends on the item.
         */
        public abstract void onBindView(MultiItemAdapter adapter, T info, int position);
    }
}
