/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.github.CymChad). Why: the
 * library is not served in a build for the support library (com.android.support recyclerview 28).
 * Written from AddressDialog's calls: an anonymous BaseQuickAdapter<County, BaseViewHolder>(layout)
 * overriding convert(helper, item), getData() (cleared in place) and addData(list).
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A RecyclerView adapter whose rows are {@code layoutResId}, filled by convert(helper, item). */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private final int layoutResId;
    private final List<T> data = new ArrayList<>();

    public BaseQuickAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /** Fills one row {@code helper} from {@code item}. */
    protected abstract void convert(K helper, T item);

    /** The adapter's own list (live: changing it changes the rows after a notify). */
    public List<T> getData() {
        return data;
    }

    /** Appends {@code newData} and refreshes the rows. */
    public void addData(Collection<? extends T> newData) {
        data.addAll(newData);
        // The app clears getData() in place before adding, so a whole refresh is the right notice.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** A BaseViewHolder, the only holder type the app declares. */
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
    }
}
