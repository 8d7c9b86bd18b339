/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (com.github.CymChad). Why: the
 * library is not served in a build for the support library (com.android.support recyclerview 28).
 * Written from AddressDialog's calls: helper.setText(id, text), helper.getConvertView().
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View view) {
        super(view);
    }

    /** The row's root view. */
    public View getConvertView() {
        return itemView;
    }

    /** Sets the text of the row's TextView {@code viewId}. */
    public BaseViewHolder setText(int viewId, CharSequence value) {
        View v = views.get(viewId);
        if (v == null) {
            v = itemView.findViewById(viewId);
            if (v == null) {
                throw new IllegalArgumentException("no view with id " + viewId + " in the row");
            }
            views.put(viewId, v);
        }
        ((TextView) v).setText(value);
        return this;
    }
}
