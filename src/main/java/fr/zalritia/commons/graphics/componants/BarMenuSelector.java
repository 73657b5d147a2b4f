/*
 * Builds a bar of TextView tabs inside a container from a list of items and keeps one of them
 * selected. init creates the views and marks the first tab. setSelectedIndex and setSelectedItem,
 * which tab clicks also reach, update the marking and notify the listener, while showSelected only
 * repaints. init must run before a selection can show, since itemViews is empty until then.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.R;

/**
 * A row of tabs, one per item (its toString as label), in the given container: the selected one
 * is written in the theme's colour, the others in its second colour, and a choice is handed to the
 * OnSelectedItemListener.
 */
public class BarMenuSelector<T extends BarMenuSelector.BarMenuItem> {

    /**
     * Each item gives an id, which becomes its tab's content description.
     */
    public interface BarMenuItem {
        String getAppiumId();

        String getActionName();
    }

    public interface OnSelectedItemListener {
        void onItemSelected(BarMenuItem item);
    }

    /**
     * Pairs of colour resources: the selected tab's text colour first, then the colour of the
     * others.
     */
    public enum BarMenuTheme {
        NAV_BOT_GREEN_AND_BLACK(R.color.green, R.color.noir);

        final int selectedColor;
        final int unselectedColor;

        BarMenuTheme(int selectedColor, int unselectedColor) {
            this.selectedColor = selectedColor;
            this.unselectedColor = unselectedColor;
        }
    }

    private final Activity activity;
    private final ViewGroup container;
    private final List<T> items;
    private final int itemLayout;
    private final BarMenuTheme theme;
    /**
     * Views in item order, so index i of itemViews is the tab of items.get(i).
     */
    private final List<TextView> itemViews = new ArrayList<>();
    private OnSelectedItemListener onSelectedItemListener;
    /**
     * -1 means nothing is selected, as before init or with an empty list.
     */
    private int selectedIndex = -1;

    public BarMenuSelector(Activity activity, View container, List<T> items, int itemLayout) {
        this(activity, container, items, itemLayout, BarMenuTheme.NAV_BOT_GREEN_AND_BLACK);
    }

    public BarMenuSelector(Activity activity, View container, List<T> items, BarMenuTheme theme) {
        // A layout of 0 means the tabs are built in code rather than inflated.
        this(activity, container, items, 0, theme);
    }

    private BarMenuSelector(Activity activity, View container, List<T> items, int itemLayout, BarMenuTheme theme) {
        this.activity = activity;
        // The container must be a ViewGroup, or this cast throws.
        this.container = (ViewGroup) container;
        this.items = items;
        this.itemLayout = itemLayout;
        // A null theme falls back to the green and black one.
        this.theme = theme == null ? BarMenuTheme.NAV_BOT_GREEN_AND_BLACK : theme;
    }

    public void setOnSelectedItemListener(OnSelectedItemListener listener) {
        this.onSelectedItemListener = listener;
    }

    /** Builds the tabs and shows the first as selected. */
    public void init() {
        // Cleared first, so calling init again rebuilds the tabs instead of adding a second set.
        container.removeAllViews();
        itemViews.clear();
        for (int i = 0; i < items.size(); i++) {
            // Final copy of i, captured by the click lambda.
            final int index = i;
            TextView view;
            if (itemLayout != 0) {
                // The root of the inflated layout must be a TextView.
                view = (TextView) activity.getLayoutInflater().inflate(itemLayout, container, false);
            } else {
                view = new TextView(activity);
                view.setGravity(Gravity.CENTER);
                int padding = Math.round(10 * activity.getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
            }
            view.setText(items.get(i).toString());
            view.setContentDescription(items.get(i).getAppiumId());
            view.setOnClickListener(v -> setSelectedIndex(index));
            if (container instanceof LinearLayout) {
                // Inside a LinearLayout each tab gets width 0 and weight 1, so the tabs share the
                // width equally: four tabs each take a quarter.
                view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            container.addView(view);
            itemViews.add(view);
        }
        // The first tab is only painted as selected here; the listener is not told.
        showSelected(items.isEmpty() ? -1 : 0);
    }

    /** Selects the tab at that index and tells the listener. */
    public void setSelectedIndex(int index) {
        // An index out of range, negative ones included, is ignored and nothing is notified.
        if (index < 0 || index >= items.size()) {
            return;
        }
        showSelected(index);
        if (onSelectedItemListener != null) {
            onSelectedItemListener.onItemSelected(items.get(index));
        }
    }

    /** Selects the tab whose label is that text. */
    public void setSelectedItem(String label) {
        // Labels are compared through toString; the first equal one wins, and a label that matches
        // none changes nothing.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toString().equals(label)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showSelected(int index) {
        selectedIndex = index;
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.get(i).setSelected(i == index);
            itemViews.get(i).setTextColor(ContextCompat.getColor(activity, i == index ? theme.selectedColor : theme.unselectedColor));
        }
    }
}
