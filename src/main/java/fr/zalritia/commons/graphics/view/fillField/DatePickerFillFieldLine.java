/*
 * A form line whose value is a Date, shown in a bordered text that opens the platform date picker
 * when touched. The minimum and maximum are given as text to setMinDate and setMaxDate and parsed
 * by parse; they are read when initField builds the view, so they must be set before then. A
 * picked day becomes the value, clears the red warning border and moves focus to the next field.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_User;

/** A date chosen in a date picker, between the minimum and maximum dates when they are set. */
public abstract class DatePickerFillFieldLine extends FillFieldLine<Date> implements HasWarning {

    /**
     * Null means no bound on that side.
     */
    private Date minDate;
    private Date maxDate;
    private TextView dateView;

    public DatePickerFillFieldLine(String lib, LINE_STYLE lineStyle, Date defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
    }

    /** A date of the settings (request format or dd/MM/yyyy); null when blank or unreadable. */
    static Date parse(String date) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        // The request format is tried first, then day/month/year; text matching neither gives
        // null, so that bound is not applied.
        try {
            return LMBDateFormatters.getFormatterForRequest(false).parse(date);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).parse(date);
            } catch (ParseException e1) {
                return null;
            }
        }
    }

    public void setMinDate(String minDate) {
        this.minDate = parse(minDate);
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = parse(maxDate);
    }

    /** A text showing the date that opens a picker when touched; onPicked gets the chosen day. */
    static TextView dateField(final Context context, Date date, final Date min, final Date max, final OnDatePicked onPicked) {
        final TextView view = new TextView(context);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundResource(R.drawable.text_view_border_rounded_grey);
        // Shown in the device's short date format; the tag keeps the Date itself so the picker can
        // open on it.
        view.setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date));
        view.setTag(date);
        view.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // With no date yet, the picker opens on today.
            if (view.getTag() instanceof Date) {
                c.setTime((Date) view.getTag());
            }
            // Theme 0 leaves the dialog on the default date picker theme of the context.
            DatePickerDialog dialog = new DatePickerDialog(context, RCCommons.getAppTheme() != null ? RCCommons.getDatePickerStyle() : 0, (picker, year, month, day) -> {
                Calendar picked = Calendar.getInstance();
                // clear, then set, gives midnight of the picked day with no leftover time of day;
                // the month stays 0-based, as the picker gives it.
                picked.clear();
                picked.set(year, month, day);
                view.setTag(picked.getTime());
                view.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(picked.getTime()));
                onPicked.onPicked(picked.getTime());
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The bounds are those captured when the field was built.
            if (min != null) {
                dialog.getDatePicker().setMinDate(min.getTime());
            }
            if (max != null) {
                dialog.getDatePicker().setMaxDate(max.getTime());
            }
            dialog.show();
        });
        return view;
    }

    interface OnDatePicked {
        void onPicked(Date date);
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        // minDate and maxDate are captured here, so later calls to setMinDate or setMaxDate do not
        // reach this view.
        dateView = dateField(inflater.getContext(), value, minDate, maxDate, date -> {
            value = date;
            activeWarning(false);
            callNextFocus();
        });
        return dateView;
    }

    @Override
    public void activeWarning(boolean active) {
        // Before initField there is no view, and nothing to colour.
        if (dateView != null) {
            dateView.setBackgroundResource(active ? R.drawable.border_rounded_red : R.drawable.text_view_border_rounded_grey);
        }
    }
}
