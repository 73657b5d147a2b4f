/*
 * Groups the fields of one form row, each with a width weight, and lays them out side by side in a
 * horizontal LinearLayout. Checking stops at the first visible field that fails and returns its
 * error and label; save then logs the visible fields and saves every field.
 */
package fr.zalritia.commons.graphics.view.blocViewContent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;

/** A row of a FillFieldBloc: one or several fields side by side. */
public class BlocLine {

    private final List<LineItem> items = new ArrayList<>();

    public BlocLine() {
    }

    public BlocLine(LineItem item) {
        addItemLine(item);
    }

    public void addItemLine(LineItem item) {
        items.add(item);
    }

    public List<FillFieldLine> getFieldLine() {
        List<FillFieldLine> lines = new ArrayList<>();
        for (LineItem item : items) {
            lines.add(item.fieldLine);
        }
        return lines;
    }

    /** The row's view, shifted right by indentation pixels. */
    public View generateView(LayoutInflater inflater, ViewGroup container, int indentation) {
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(indentation, 0, 0, 0);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (LineItem item : items) {
            // A weight above 0 shares the row's free width in proportion with width 0, so weights
            // 1 and 2 give a third and two thirds; 0 or less lets the field take the width of its
            // content.
            LinearLayout.LayoutParams params = item.weight > 0
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, item.weight)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View view = item.fieldLine.generateView(inflater, row);
            // A view can have only one parent, so a view still attached elsewhere, for example
            // when the row is generated again, is detached before being added.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            row.addView(view, params);
        }
        return row;
    }

    /** The first shown field whose value is refused, or ok. */
    public SaveResult checkBlocLine() {
        for (LineItem item : items) {
            FillFieldLine line = item.fieldLine;
            // Hidden fields are never checked.
            if (line.isVisible() && !line.check()) {
                return new SaveResult(false, line.getErrorLib(), line.getLib());
            }
        }
        return new SaveResult();
    }

    /** Saves and logs each shown field. */
    public void save() {
        for (LineItem item : items) {
            FillFieldLine line = item.fieldLine;
            if (line.isVisible()) {
                line.logUser();
            }
            // Only the logging is limited to shown fields; every field is saved.
            line.save();
        }
    }
}
