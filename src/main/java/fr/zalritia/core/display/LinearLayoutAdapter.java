package fr.zalritia.core.display;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a short list shown in a LinearLayout (no recycling): notifyDataSetChanged removes
 * the views of the layout and builds one per item with createView then populateView.
 */
public abstract class LinearLayoutAdapter {
    private final LinearLayout container;
    /** The layout the views are added to. */
    protected final LinearLayout linearLayout;
    private List<?> items = new ArrayList<>();

    public LinearLayoutAdapter(LinearLayout container) {
        this.container = container;
        this.linearLayout = container;
    }

    /** Inflater of the layout's context. */
    protected android.view.LayoutInflater getLayoutInflater() {
        return android.view.LayoutInflater.from(container.getContext());
    }

    /** Builds the views of the items at once. */
    public LinearLayoutAdapter(LinearLayout container, List<?> items) {
        this(container);
        setItems(items);
        notifyDataSetChanged();
    }

    public abstract View createView(Object item, int position);

    public abstract void populateView(Object item, View view, int position);

    public void setItems(List<?> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public ViewGroup getViewGroup() {
        return container;
    }

    /** Empties the layout and the item list. */
    public void clear() {
        items = new ArrayList<>();
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void notifyDataSetChanged() {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            View view = createView(item, i);
            if (view != null) {
                populateView(item, view, i);
                container.addView(view);
            }
        }
    }
}
