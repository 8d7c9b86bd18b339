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

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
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

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return createHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
    }

    /** A holder of the subclass's declared holder type K (BaseViewHolder when not declared). */
    @SuppressWarnings("unchecked")
    private K createHolder(View view) {
        Class<?> holderType = holderType();
        if (holderType != null && holderType != BaseViewHolder.class) {
            try {
                Constructor<?> c = holderType.getDeclaredConstructor(View.class);
                c.setAccessible(true);
                return (K) c.newInstance(view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + holderType.getName(), e);
            }
        }
        return (K) new BaseViewHolder(view);
    }

    private Class<?> holderType() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType
                    && ((ParameterizedType) t).getRawType() == BaseQuickAdapter.class) {
                Type k = ((ParameterizedType) t).getActualTypeArguments()[1];
                if (k instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) k)) {
                    return (Class<?>) k;
                }
                return null;
            }
        }
        return null;
    }
}
