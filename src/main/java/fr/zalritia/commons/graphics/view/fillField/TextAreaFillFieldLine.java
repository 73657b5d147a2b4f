/*
 * Turns the text line into a multi-line area. getMinLines returns maxLines, so the parent's
 * initField takes its multi-line branch, and applyFilters then puts the length limit and any extra
 * filter on the field together. The setters store their values and apply them at once when the
 * field exists; otherwise initField applies them.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A text typed on several lines, with at most maxCharacters characters and maxLines lines shown. */
public abstract class TextAreaFillFieldLine extends TextFillFieldLine {

    private Integer maxCharacters;
    /**
     * Lines shown by default; the parent reads it through getMinLines.
     */
    private int maxLines = 3;
    private InputFilter extraFilter;

    public TextAreaFillFieldLine(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
    }

    /** null or 0: no limit. */
    public void setMaxCharacters(Integer maxCharacters) {
        this.maxCharacters = maxCharacters;
        applyFilters();
    }

    /** The number of lines shown (at least 2). */
    public void setMaxLines(Integer maxLines) {
        // null, 1 or less keep the previous count; the field gets the count as its minimum number
        // of lines.
        if (maxLines != null && maxLines > 1) {
            this.maxLines = maxLines;
        }
        if (editText != null) {
            editText.setMinLines(this.maxLines);
        }
    }

    @Override
    public void setInputFilter(InputFilter inputFilter) {
        // Kept beside the length limit instead of going to the parent, whose own setter would
        // replace the limit.
        this.extraFilter = inputFilter;
        applyFilters();
    }

    private void applyFilters() {
        // Rebuilt from both settings each time, so setting one keeps the other: maxCharacters 200
        // plus a filter gives [LengthFilter(200), filter].
        List<InputFilter> filters = new ArrayList<>();
        if (maxCharacters != null && maxCharacters > 0) {
            filters.add(new InputFilter.LengthFilter(maxCharacters));
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        if (editText != null) {
            editText.setFilters(filters.toArray(new InputFilter[0]));
        }
    }

    @Override
    protected int getMinLines() {
        return maxLines;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        View view = super.initField(inflater, container);
        // Runs after the parent's setup, which sets no filter because the parent's own filter
        // field is never set here.
        applyFilters();
        return view;
    }

    public static abstract class Simple extends TextAreaFillFieldLine {
        public Simple(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
        }
    }
}
