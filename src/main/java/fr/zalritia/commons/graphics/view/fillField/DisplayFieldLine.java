/*
 * Shows a read-only title and value from a layout whose resource ids the subclass gives.
 * generateView inflates the layout, fills both text views and then runs initOtherContent;
 * initField builds nothing, since generateView here makes the whole view. setValue keeps the shown
 * text in step once the view exists, and save keeps nothing.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;

/**
 * A line that only shows a value under its title, in the layout the subclass gives (title and
 * value text views); nothing is saved.
 */
public abstract class DisplayFieldLine extends FillFieldLine<String> {

    protected TextView titleTv;
    protected TextView valueTv;

    public DisplayFieldLine(String title, LINE_STYLE lineStyle, String value) {
        super(title, lineStyle, value, null);
    }

    public abstract int getResLayoutId();

    public abstract int getTitleResId();

    public abstract int getValueResId();

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup container) {
        fieldView = inflater.inflate(getResLayoutId(), container, false);
        titleTv = fieldView.findViewById(getTitleResId());
        valueTv = fieldView.findViewById(getValueResId());
        // A missing id leaves that text view null, and it is skipped; when both ids lead to the
        // same view, only the value is written into it.
        if (titleTv != null && titleTv != valueTv) {
            titleTv.setText(getLib());
        }
        if (valueTv != null) {
            valueTv.setText(getValue());
        }
        initOtherContent(inflater.getContext());
        return fieldView;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Run once the view is built. */
    public void initOtherContent(Context context) {
    }

    /**
     * Before generateView runs, valueTv is null and only the stored value changes; generateView
     * shows it later.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        if (valueTv != null) {
            valueTv.setText(value);
        }
    }

    @Override
    public void save(String value) {
    }
}
