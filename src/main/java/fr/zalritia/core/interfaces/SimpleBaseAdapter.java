/*
 * Base adapter that serves items by position from the list it was given; subclasses supply only
 * getView.
 */
package fr.zalritia.core.interfaces;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list; the user writes getView only.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
    protected final List<T> items;

    public SimpleBaseAdapter(List<T> items) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
