/*
 * Edits a start/end pair of dates through two pickers placed side by side in equal halves. The
 * bounds from the four setters are read when initField builds the pickers. Each picker's callback
 * replaces value with a new pair that keeps the other side. activeWarning frames the whole row in
 * red once the row exists.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A period: a start and an end date, each chosen in a date picker within its bounds. */
public abstract class PeriodPickerFillFieldLine extends FillFieldLine<Pair<Date, Date>> implements HasWarning {

    private Date minStart;
    private Date maxStart;
    private Date minEnd;
    private Date maxEnd;
    private LinearLayout layout;

    public PeriodPickerFillFieldLine(String lib, LINE_STYLE lineStyle, Pair<Date, Date> defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
    }

    /**
     * The bounds reach the pickers only in initField; reassigning them afterwards does not change
     * pickers already built.
     */
    public void setMinStart(String date) {
        minStart = DatePickerFillFieldLine.parse(date);
    }

    public void setMaxStart(String date) {
        maxStart = DatePickerFillFieldLine.parse(date);
    }

    public void setMinEnd(String date) {
        minEnd = DatePickerFillFieldLine.parse(date);
    }

    public void setMaxEnd(String date) {
        maxEnd = DatePickerFillFieldLine.parse(date);
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        layout = new LinearLayout(inflater.getContext());
        Date start = value == null ? null : value.first;
        Date end = value == null ? null : value.second;
        TextView startView = DatePickerFillFieldLine.dateField(inflater.getContext(), start, minStart, maxStart,
                date -> value = new Pair<>(date, value == null ? null : value.second));
        TextView endView = DatePickerFillFieldLine.dateField(inflater.getContext(), end, minEnd, maxEnd,
                date -> value = new Pair<>(value == null ? null : value.first, date));
        layout.addView(startView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(endView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    @Override
    public void activeWarning(boolean active) {
        // Before initField the layout is null and the call does nothing; resource 0 removes the
        // frame.
        if (layout != null) {
            layout.setBackgroundResource(active ? R.drawable.border_rounded_red : 0);
        }
    }
}
