/*
 * Binds a TextView to a DatePickerDialog. The view shows the current date through the shared date
 * formatter, or "N.A" when there is none. A click on the layout, or on the TextView if no layout
 * is given, opens the dialog at that date. The chosen day is turned into a Date by toDate, stored,
 * shown and passed to the OnDateSelectedListener. Optional bounds given as strings limit the
 * dialog, and a highlight option restyles the view while it is open.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RCDatePicker {

    private final Context context;
    private TextView textView;
    private final View layout;
    private Date date;
    private String minDate;
    private String maxDate;
    private final boolean isHighlightSelection;
    private OnDateSelectedListener onDateSelectedListener;

    public RCDatePicker(Context context, TextView displayer, Date dateComm, String minDate, String maxDate, OnDateSelectedListener onDateSelectedListener) {
        // Passes the displayer as the layout too, so the click listener goes on it. The bounds are
        // set after initDatePicker, which is enough because they are read only when the dialog
        // opens.
        this(context, displayer, displayer, dateComm, onDateSelectedListener);
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public RCDatePicker(Context context, TextView displayer, OnDateSelectedListener onDateSelectedListener) {
        // With no date given, the picker starts at the current time.
        this(context, displayer, Calendar.getInstance().getTime(), onDateSelectedListener);
    }

    public RCDatePicker(Context context, TextView displayer, Date dateComm, OnDateSelectedListener onDateSelectedListener) {
        this(context, null, displayer, dateComm, onDateSelectedListener);
    }

    public RCDatePicker(Context context, View layout, TextView displayer, Date dateComm, OnDateSelectedListener onDateSelectedListener) {
        // Empty bounds and no highlight: the dialog is unlimited and the view keeps its style.
        this(context, layout, displayer, dateComm, "", "", false, onDateSelectedListener);
    }

    public RCDatePicker(Context context, View layout, TextView displayer, Date dateComm, String minDate, String maxDate, boolean isHighlightSelection, OnDateSelectedListener onDateSelectedListener) {
        this.context = context;
        this.layout = layout;
        this.textView = displayer;
        date = dateComm;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.isHighlightSelection = isHighlightSelection;
        this.onDateSelectedListener = onDateSelectedListener;
        initDatePicker();
    }

    /**
     * Initialise le datePicker pour accepter une {@link Date} en paramètre (dateComm) et le formate via un {@link SimpleDateFormat}
     *
     */
    private void initDatePicker() {
        SimpleDateFormat dateFormatter = LMBDateFormatters.getDateFormatter();
        this.textView.setText(date == null ? "N.A" : dateFormatter.format(date));

        if (this.layout != null) {
            // The click target is the layout when there is one, otherwise the TextView.
            this.layout.setOnClickListener(datePickerOnClick);
        } else {
            this.textView.setOnClickListener(datePickerOnClick);
        }
    }

    private final PerformedClickListener datePickerOnClick = new PerformedClickListener(Log_User.Element.AGENDA_POPUP_EVENEMENT_CLICK_SELECTED_DATE) {
        @Override
        public void performClick(View v) {

            // While the dialog is open, the view gets white text, a blue-bordered background and a
            // semibold font; the dismiss listener below restores them.
            if (isHighlightSelection) {
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                if (layout != null) {
                    layout.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_blue_border_rounded_grey));
                } else {
                    textView.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_blue_border_rounded_grey));
                }
                UiUtils.setFont(textView, UiUtils.FontsManager.OPENSANS_SEMIBOLD);
            }

            Calendar calendar = Calendar.getInstance();
            // A null date opens the dialog on today.
            calendar.setTime(date == null ? Calendar.getInstance().getTime() : date);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);


            DatePickerDialog datePickerDialog = new DatePickerDialog(context, RCCommons.getDatePickerStyle(), datePickerFromListener, year, month, day);

            // Bounds apply only when both are non-null and non-empty; a single bound is ignored.
            if ((minDate != null && maxDate != null) && (!minDate.equals("") && !maxDate.equals(""))) {
                SimpleDateFormat simpleDateFormat = LMBDateFormatters.getFormatterForRequest(true);
                try {
                    // If the min bound parses and the max does not, the min stays set and the
                    // stack trace is printed.
                    datePickerDialog.getDatePicker().setMinDate(simpleDateFormat.parse(minDate).getTime());
                    datePickerDialog.getDatePicker().setMaxDate(simpleDateFormat.parse(maxDate).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            if (isHighlightSelection) {
                datePickerDialog.setOnDismissListener(dialogInterface -> {
                    textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    if (layout != null) {
                        layout.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_border_rounded_grey));
                    } else {
                        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_border_rounded_grey));
                    }
                    UiUtils.setFont(textView, UiUtils.FontsManager.OPENSANS_REGULAR);
                });
            }

            datePickerDialog.show();
        }
    };

    /**
     * Month is zero-based from the dialog and is handed to toDate unchanged.
     */
    private final DatePickerDialog.OnDateSetListener datePickerFromListener = (view, year, month, dayOfMonth) -> {
        SimpleDateFormat dateFormatter = LMBDateFormatters.getDateFormatter();
        date = RCDatePicker.toDate(year, month, dayOfMonth);
        textView.setText(dateFormatter.format(date));
        // The listener is called on every selection, after the stored date and text are updated.
        onDateSelectedListener.onDateSelected(date);
    };


    /**
     * Builds a "year-MM-dd" string from a zero-based month and parses it. Month 8 with day 7 gives
     * "-09-07" after the year, and the year is not padded.
     */
    public static Date toDate(int year, int month, int day) {
        String strDay = "";
        String strMonth = "";
        if (day < 10) {
            strDay = "0";
        }
        strDay += day;

        int monthOfYear = month + 1;
        if (monthOfYear < 10) {
            strMonth = "0" + String.valueOf(monthOfYear);
        } else {
            strMonth += String.valueOf(monthOfYear);
        }

        String strYear = "" + year;
        String stringDate = strYear + "-" + strMonth + "-" + strDay;
        return LMBDateDisplay.StringToDate(stringDate);
    }

    /**
     * Single-method interface, so a lambda can serve as the selection callback.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    /** OnDateSelectedListener under the name onDateUpdate. */
    public interface OnDateUpdate extends OnDateSelectedListener {
        void onDateUpdate(Date date);

        @Override
        default void onDateSelected(Date date) {
            onDateUpdate(date);
        }
    }

}
