/*
 * Shows a list of items in a spinner, optionally preceded by a title row. hasTitle is checked on
 * every call, so getCount, getItem and getText always agree on whether positions are shifted by
 * one. getText hands each non-title row to the displayer set through setSpinnerDataDisplayer.
 */
package fr.zalritia.commons.graphics.spinners;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Spinner of a list of objects. A non-blank title becomes a first row with no item (position 0,
 * getItem null), so the list's item i sits at position i + 1.
 */
public class LMBAdvancedSpinnerAdapter<T> extends LMBAbstractSpinnerAdapter<T> {

    protected final List<T> items;
    protected final String spinnerTitle;

    public LMBAdvancedSpinnerAdapter(List<T> items) {
        this("", items);
    }

    public LMBAdvancedSpinnerAdapter(String spinnerTitle, List<T> items) {
        this.spinnerTitle = spinnerTitle;
        // A null list is replaced by an empty one, so items is never null and getCount is then 0
        // or 1.
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public LMBAdvancedSpinnerAdapter(String spinnerTitle, String dropDownTitle, List<T> items) {
        // The spinner title is used when it is not blank, otherwise the drop-down title; if both
        // are blank there is no title row.
        this(StringUtils.isNotBlank(spinnerTitle) ? spinnerTitle : dropDownTitle, items);
    }

    public LMBAdvancedSpinnerAdapter(String spinnerTitle, String dropDownTitle, List<T> items, StdSpinnerDataDisplayer<T> displayer) {
        this(spinnerTitle, dropDownTitle, items);
        setSpinnerDataDisplayer(displayer);
    }

    protected boolean hasTitle() {
        return StringUtils.isNotBlank(spinnerTitle);
    }

    @Override
    public int getCount() {
        return items.size() + (hasTitle() ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        if (hasTitle()) {
            // With a title, position 2 reads items.get(1).
            return position == 0 ? null : items.get(position - 1);
        }
        return items.get(position);
    }

    @Override
    protected String getText(int position) {
        if (hasTitle() && position == 0) {
            return spinnerTitle;
        }
        // The title row is handled above, so the displayer never receives the null that getItem
        // returns for position 0.
        return spinnerDataDisplayer.dataToString(getItem(position));
    }
}
