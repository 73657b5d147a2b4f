/*
 * A horizontal layout holding two label and value pairs, each value opening a DatePickerDialog on
 * its own Calendar. A picked date goes through onDateChanged, which keeps the start no later than
 * the end, refreshes both texts and hands the listener the period from getDebut and getFin. Those
 * getters work on clones, so widening the period to whole days never changes the stored calendars.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;

/**
 * Two dates, "Du" and "Au", each chosen in a date picker; every change hands the period (start of
 * the first day to end of the last) to the OnPeriodeSelected listener. Both start on today.
 */
public class DatePeriodeSelecteur extends LinearLayout {

    public interface OnPeriodeSelected {
        void newPeriode(Date debut, Date fin);
    }

    /**
     * Both start at the current time; the pickers change only the year, month and day, so the
     * stored time of day stays the one from construction.
     */
    private final Calendar debut = Calendar.getInstance();
    private final Calendar fin = Calendar.getInstance();
    private final TextView txtDebut;
    private final TextView txtFin;
    private OnPeriodeSelected listener;

    public DatePeriodeSelecteur(Context context) {
        this(context, null);
    }

    public DatePeriodeSelecteur(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        txtDebut = addDateField(context, R.string.du, debut);
        txtFin = addDateField(context, R.string.au, fin);
        refreshTexts();
    }

    /**
     * Adds the label and the clickable value to this layout and returns the value view, which the
     * caller keeps for refreshTexts.
     */
    private TextView addDateField(Context context, int label, final Calendar date) {
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        TextView lib = new TextView(context);
        lib.setText(label);
        lib.setPadding(padding, padding, padding, padding);
        addView(lib);
        TextView value = new TextView(context);
        value.setPadding(padding, padding, padding, padding);
        value.setBackgroundResource(R.drawable.text_view_border_rounded_grey);
        value.setOnClickListener(v -> {
            // The app's date picker style when a theme is set, otherwise 0, the dialog's default.
            int style = RCCommons.getAppTheme() != null ? RCCommons.getDatePickerStyle() : 0;
            new DatePickerDialog(context, style, (picker, year, month, day) -> {
                // month is zero-based, as Calendar expects, so it is passed on unchanged.
                date.set(year, month, day);
                onDateChanged(date);
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
        });
        addView(value);
        return value;
    }

    /** A start after the end moves the other bound with it. */
    private void onDateChanged(Calendar changed) {
        // Picking a start of 10 March with an end of 5 March moves the end to 10 March; picking an
        // end of 1 March with a start of 5 March moves the start to 1 March.
        if (debut.after(fin)) {
            if (changed == debut) {
                fin.setTime(debut.getTime());
            } else {
                debut.setTime(fin.getTime());
            }
        }
        refreshTexts();
        // Reached only after a pick, not at construction, so the listener first hears of a period
        // when a date changes.
        if (listener != null) {
            listener.newPeriode(getDebut(), getFin());
        }
    }

    private void refreshTexts() {
        // Short date format of the default locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        txtDebut.setText(format.format(debut.getTime()));
        txtFin.setText(format.format(fin.getTime()));
    }

    public void setOnPeriodeSelectedListener(OnPeriodeSelected listener) {
        this.listener = listener;
    }

    public Date getDebut() {
        // Works on a clone so the stored start keeps its time; the result is midnight at the start
        // of that day.
        Calendar c = (Calendar) debut.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public Date getFin() {
        Calendar c = (Calendar) fin.clone();
        // 23:59:59.999, the last millisecond of the end day, so a one-day period covers the whole
        // day.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
