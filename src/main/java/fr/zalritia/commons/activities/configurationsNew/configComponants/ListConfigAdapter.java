/*
 * Adapter feeding a list view from a list of values, each row a simple_list_item_1 text showing
 * the value's toString. Whether rows react to touches is fixed at construction: the same clickable
 * flag answers both isEnabled and areAllItemsEnabled.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of configuration values (for example the VAT rates of the country), one row each
 * showing the value's text. A read-only list (clickable false) does not react to touches.
 */
public class ListConfigAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> items;
    private final boolean clickable;

    public ListConfigAdapter(Context context, List<T> items, boolean clickable) {
        this.context = context;
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        this.items = items != null ? items : new ArrayList<>();
        this.clickable = clickable;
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
        // The position doubles as the id, since the items carry none.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return clickable;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return clickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the cast holds because the root of simple_list_item_1 is
        // a TextView.
        TextView text = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        T item = getItem(position);
        text.setText(item == null ? "" : item.toString());
        // The colour is set on every call, recycled rows included.
        text.setTextColor(ContextCompat.getColor(context, R.color.noir));
        return text;
    }
}
