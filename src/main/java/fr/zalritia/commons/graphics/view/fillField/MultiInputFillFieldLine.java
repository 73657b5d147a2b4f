/*
 * Shows one check box per possibility, stacked vertically, and keeps the line's value as the list
 * of checked possibilities. initField makes sure value is a list, and each box listener edits that
 * same list, rebuilding it from the boxes' states so it stays in possibility order.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A line where several values of a list can be checked; the value is the checked ones, in list order. */
public abstract class MultiInputFillFieldLine<T> extends FillFieldLine<List<T>> {

    private final List<T> possibilities;

    public MultiInputFillFieldLine(String lib, LINE_STYLE lineStyle, List<T> possibilities, Log_User.Element element, Object... params) {
        super(lib, lineStyle, new ArrayList<T>(), element, params);
        // A null list gives no boxes; a given list is kept as is, not copied.
        this.possibilities = possibilities == null ? new ArrayList<T>() : possibilities;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final List<T> checked = value == null ? new ArrayList<T>() : value;
        value = checked;
        for (final T possibility : possibilities) {
            CheckBox box = new CheckBox(inflater.getContext());
            box.setText(String.valueOf(possibility));
            box.setChecked(checked.contains(possibility));
            // Unchecking removes the possibility; checking rebuilds the list from the boxes, e.g.
            // with [A, B, C] and B checked, checking A gives [A, B].
            box.setOnCheckedChangeListener((button, isChecked) -> {
                checked.remove(possibility);
                if (isChecked) {
                    checked.clear();
                    for (T p : possibilities) {
                        if (p == possibility || valueContains(layout, p)) {
                            checked.add(p);
                        }
                    }
                }
            });
            layout.addView(box);
        }
        return layout;
    }

    /**
     * Reads the box at the possibility's index, which works because the boxes were added one per
     * entry in possibility order.
     */
    private boolean valueContains(LinearLayout layout, T possibility) {
        int index = possibilities.indexOf(possibility);
        return index >= 0 && index < layout.getChildCount() && ((CheckBox) layout.getChildAt(index)).isChecked();
    }
}
