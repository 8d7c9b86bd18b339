package com.xml.changebattery.wrapper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A ListView adapter over list_adapter, the caller's own list (not a copy), so a caller may clear
 * and refill it and then call notifyDataSetChanged. Each row view keeps its holder as its tag.
 */
public abstract class BaseAdapterWrapper<T, VH extends BaseAdapterWrapper.BaseHolder> extends BaseAdapter {
    protected Context mContext;

    public List<T> list_adapter;

    public BaseAdapterWrapper(Context mContext, List<T> list_adapter) {
        this.mContext = mContext;
        this.list_adapter = list_adapter;
    }

    @Override
    public int getCount() {
        return list_adapter == null ? 0 : list_adapter.size();
    }

    @Override
    public T getItem(int position) {
        return list_adapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            holder = createHolder(parent, getItemViewType(position));
            holder.itemView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        handleItemView(holder, getItem(position), position);
        return holder.itemView;
    }

    public abstract VH createHolder(ViewGroup parent, int viewType);

    public abstract void handleItemView(VH holder, T itemData, int position);

    public static class BaseHolder {
        public final View itemView;

        public BaseHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
