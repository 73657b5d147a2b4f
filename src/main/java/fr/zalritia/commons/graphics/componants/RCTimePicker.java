/*
 * Binds a TextView to a 24-hour time picker dialog. The label shows the held time, or a
 * placeholder when no date is set. A tap highlights the label and opens the dialog, starting from
 * the held date or from now. A chosen time replaces only the hour and minute of the held date,
 * then updates the label and notifies the listener. The dismiss listener restores the normal label
 * style, so the highlight lasts as long as the dialog is open. The date is the only field that
 * changes: the click handler reads it and the time-set callback rewrites it.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RCTimePicker {

    private final Context context;
    private final TextView textView;
    private final OnTimeSelectedListener onTimeSelectedListener;
    /**
     * May be null at construction, which gives the placeholder label and makes the dialog and
     * toDate start from the current time; after the first selection it is never null again.
     */
    private Date date;

    public interface OnTimeSelectedListener {
        void onTimeSelected(Date date);
    }

    public RCTimePicker(Context context, TextView textView, Date date, OnTimeSelectedListener onTimeSelectedListener) {
        this.context = context;
        this.textView = textView;
        this.date = date;
        this.onTimeSelectedListener = onTimeSelectedListener;
        // Runs after the field initializers, so timePickerOnClick is already assigned when it is
        // attached as the click listener.
        initTimePicker();
    }

    private void initTimePicker() {
        SimpleDateFormat formatter = LMBDateFormatters.getTimeFormatter(false);

        textView.setText(date == null ? "N.A" : formatter.format(date));
        textView.setOnClickListener(timePickerOnClick);
    }


    private final PerformedClickListener timePickerOnClick = new PerformedClickListener(Log_User.Element.AGENDA_POPUP_EVENEMENT_CLICK_SELECTED_TIME) {
        @Override
        public void performClick(View v) {
            textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            textView.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_blue_border_rounded_grey));
            UiUtils.setFont(textView, UiUtils.FontsManager.OPENSANS_SEMIBOLD);


            Calendar calendar = Calendar.getInstance();
            // For example, a held time of 14:30 opens the dialog at 14:30; with no held date it
            // opens at the current hour and minute.
            calendar.setTime(date == null ? Calendar.getInstance().getTime() : date);

            int today_hour = calendar.get(Calendar.HOUR_OF_DAY);
            int today_min = calendar.get(Calendar.MINUTE);

            // The final true forces 24-hour mode whatever the device's clock setting.
            TimePickerDialog tp = new TimePickerDialog(context,  RCCommons.getTimePickerStyle(), timePickerFromListener, today_hour, today_min, true);
            tp.setOnDismissListener(dialogInterface -> {
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.text_view_border_rounded_grey));
                UiUtils.setFont(textView, UiUtils.FontsManager.OPENSANS_REGULAR);
            });
            tp.show();
        }
    };
    private final TimePickerDialog.OnTimeSetListener timePickerFromListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SimpleDateFormat formatter = LMBDateFormatters.getTimeFormatter(false);
            // The field is reassigned before formatting and notifying, so the label and the
            // listener both get the new value, and the next dialog opens on it.
            date = toDate(hourOfDay, minute);
            textView.setText(formatter.format(date));
            onTimeSelectedListener.onTimeSelected(date);
        }
    };

    /**
     * Calendar.set changes only the hour and minute and keeps the day, month, year, seconds and
     * milliseconds. For example, a held date at 09:15:42 with 18 and 5 gives the same day at
     * 18:05:42. With no held date, the result is today at the current seconds.
     */
    public Date toDate(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        if (this.date != null) {
            calendar.setTime(this.date);
        }

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        return calendar.getTime();
    }

}
