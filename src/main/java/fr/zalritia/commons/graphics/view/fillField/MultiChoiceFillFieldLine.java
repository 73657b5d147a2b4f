/*
 * Lays out a list of selectable choices in a grid and keeps at most one of them on as the line's
 * value. The starting value is the first choice already marked selected. initField builds each
 * choice's view, sets its check from that mark and attaches a toggle listener; the listener turns
 * the other choices off, updates value and logs the click. getSelectables hands out the same list
 * the listeners work on, so its selection marks are the live state.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import java.util.List;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/**
 * A line with several choices of which one is kept: checking one unchecks the others; the value is
 * the checked choice (null when none).
 */
public abstract class MultiChoiceFillFieldLine extends FillFieldLine<FillFieldSelectable> {

    protected final List<FillFieldSelectable> choices;
    private final int nbColumns;

    public MultiChoiceFillFieldLine(String lib, LINE_STYLE lineStyle, List<FillFieldSelectable> choices, Log_User.Element element, Object... params) {
        this(lib, lineStyle, choices, 1, element, params);
    }

    /** nbColumns: how many choices stand side by side. */
    public MultiChoiceFillFieldLine(String lib, LINE_STYLE lineStyle, List<FillFieldSelectable> choices, int nbColumns, Log_User.Element element, Object... params) {
        super(lib, lineStyle, firstSelected(choices), element, params);
        this.choices = choices;
        // A column count of zero or below becomes one, so the grid has at least one column.
        this.nbColumns = Math.max(1, nbColumns);
    }

    public List<FillFieldSelectable> getSelectables() {
        return choices;
    }

    /**
     * With several choices marked selected, the first in list order becomes the value; with none,
     * the value starts null.
     */
    private static FillFieldSelectable firstSelected(List<FillFieldSelectable> choices) {
        for (FillFieldSelectable choice : choices) {
            if (choice.isSelected()) {
                return choice;
            }
        }
        return null;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        GridLayout grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(nbColumns);
        for (final FillFieldSelectable choice : choices) {
            View view = choice.getView(inflater, grid);
            choice.setChecked(choice.isSelected());
            // Attached only after the check state is applied, so setting up the view cannot run
            // the unselect and log steps. Turning a choice off clears value only when that choice
            // was the value.
            choice.setOnToggleListener(toggle -> {
                choice.setSelected(toggle);
                if (toggle) {
                    for (FillFieldSelectable other : choices) {
                        if (other != choice && other.isSelected()) {
                            other.setSelected(false);
                            other.setChecked(false);
                        }
                    }
                    value = choice;
                } else if (value == choice) {
                    value = null;
                }
                if (element != null) {
                    Log_User.logClick(element, choice.getLabel(grid.getContext()), toggle);
                }
            });
            grid.addView(view);
        }
        return grid;
    }
}
