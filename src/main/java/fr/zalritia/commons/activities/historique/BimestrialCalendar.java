/*
 * Shows two month grids side by side inside a popup so that a date range can cross from one month
 * into the next, and reports each finished range through CalendarValueGetListener.
 * initPopupWindowView builds the popup and calls initComponents, then setCalendarValueGetListener,
 * then initlisten. That order matters: views, dates and decorators must exist before listeners are
 * attached. The currentSelected and nextSelected flags, the chosen days and lstSelectedDays are
 * shared by all the listeners. A single day picked in each grid is joined into one continuous
 * range by coupleMonthsRange. The arrows move both grids together so they always stay consecutive.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.materialcalendarview.CalendarDay;
import fr.zalritia.commons.graphics.materialcalendarview.DayViewDecorator;
import fr.zalritia.commons.graphics.materialcalendarview.DayViewFacade;
import fr.zalritia.commons.graphics.materialcalendarview.MaterialCalendarView;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.utils.StringsUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//création de deux layout calendar, pour permettre la sélection d'un range s'étendant sur deux mois
public class BimestrialCalendar {
    /**
     * Formats every date written into txDateFrom and txDateTo.
     */
    private SimpleDateFormat dateFormat = LMBDateFormatters.getDateFormatter();

    private Activity activity;
    private View customView;
    private TextView txDateFrom;
    private TextView txDateTo;
    private Calendar currentMonth;
    private Calendar nextMonth;
    /**
     * Zero-based Calendar.MONTH of today, captured in initDates; only initBiCalendarHead reads it,
     * for the first titles.
     */
    private int month;


    //currentSelected: le calendrier actuel a une date selectionnée? nextSelected: idem pour le calendrier suivant
    private int currentSelected;
    private int nextSelected;
    /**
     * Day marked by SelectedDayDecorator; starts as today and then follows the last single tap.
     */
    private CalendarDay selectedDate;
    /**
     * Range start: a day tapped in the left grid, or the first day of a range.
     */
    private CalendarDay selectedCurrentDate;
    /**
     * Range end: a day tapped in the right grid, or the last day of a range.
     */
    private CalendarDay selectedNextDate;
    /**
     * Bounds used by coupleMonthsRange to fill the left grid up to its month end and the right
     * grid from its month start; recomputed on each arrow click.
     */
    private CalendarDay lastDayOfCurrentMonth;
    private CalendarDay firstDayOfNextMonth;
    private TextView txTitleCurrentMonth;
    private TextView txTitleNextMonth;
    private ImageView goLastMonth;
    private ImageView goNextMonth;
    private MaterialCalendarView currentMonthView;
    private MaterialCalendarView nextMonthView;

    //décorators pour le jour sélectionné et pour les jours du range de sélection
    private SelectedDayDecorator selectedDayDecorator;
    private SelectedDaysDecorator selectedDaysDecorator;

    //listener appellé a chaque changement de selection une fois le range de sélection achevé
    private CalendarValueGetListener calendarValueGetListener;

    /**
     * Days painted by SelectedDaysDecorator; it is rebuilt by whichever path finishes a range.
     */
    private List<CalendarDay> lstSelectedDays;


    /**
     * Only stores references; views are looked up later in initComponents.
     */
    public BimestrialCalendar(View rl, Activity activity, TextView txDateFrom, TextView txDateTo) {
        super();
        this.activity = activity;
        this.customView = rl;
        this.txDateFrom = txDateFrom;
        this.txDateTo = txDateTo;
    }

    /**
     * Returns the popup without showing it, so the caller chooses where to display it.
     */
    public static PopupWindow initPopupWindowView(Activity mActivity, TextView inTxDateFrom, TextView inTxDateTo, CalendarValueGetListener listener) {
        final PopupWindow mPopWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View mPopView = mActivity.getLayoutInflater().inflate(R.layout.histo_popcalendar, null, false);
        final BimestrialCalendar bicalendar = new BimestrialCalendar(mPopView, mActivity, inTxDateFrom, inTxDateTo);
        bicalendar.initComponents();
        bicalendar.setCalendarValueGetListener(listener);
        // Listeners are attached after initComponents, because the calendar views and arrows are
        // only found there.
        bicalendar.initlisten();
        // The touch handler consumes every event on the popup's root view: a press dismisses the
        // popup, and a release is turned into performClick for accessibility.
        mPopView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mPopWindow.isShowing()) {
                        mPopWindow.dismiss();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;

            }
            return true;
        });
        PopupWindow popWindow = mPopWindow;
        popWindow.setContentView(mPopView);
        // A background drawable, transparent here, plus outside-touchable lets taps outside the
        // popup close it.
        popWindow.setBackgroundDrawable(new ColorDrawable(0));
        popWindow.setOutsideTouchable(true);

        return popWindow;
    }

    /**
     * initDates must run first because initMonths and initBiCalendarHead read the Calendars it
     * creates. initDecorators must run before initMonths, which attaches selectedDayDecorator.
     */
    public void initComponents() {
        initDates();
        initDecorators();
        initMonths();
        initBiCalendarHead();
        currentSelected = 0;
        nextSelected = 0;
        lstSelectedDays = new ArrayList<>();
    }

    public void initlisten() {
        // Tapping a day in the left grid clears the right grid and shows that single day in both
        // text fields. If the day was selected and a day is already pending in the right grid, the
        // two are joined into one range. If the day was unselected instead, the listener receives
        // the same day as both start and end.
        currentMonthView.setOnDateChangedListener((widget, date, pCalendarChecked) -> {
            nextMonthView.clearSelection();
            nextMonthView.removeDecorators();
            currentMonthView.removeDecorators();
            selectedCurrentDate = date;
            currentSelected = 1;
            selectedDate = date;
            txDateFrom.setText(dateFormat.format(date.getDate()));
            txDateTo.setText(dateFormat.format(selectedDate.getDate()));
            currentMonthView.addDecorator(selectedDayDecorator);
            currentMonthView.invalidateDecorators();
            if (pCalendarChecked) {
                if (nextSelected == 1) {
                    //si cette date est du mois courant et qu'on a précedemment chosi une date en début de calendrier suivant, il faut les coupler ET créer le range continu
                    coupleMonthsRange();
                }
            } else {
                calendarValueGetListener.getSelectedValue(selectedCurrentDate, selectedCurrentDate);
            }
        });
        // A tap in the right grid clears the left grid's visible selection, but it does not reset
        // currentSelected. So a pending left-grid pick is still joined with this day when both
        // flags are 1.
        nextMonthView.setOnDateChangedListener((widget, date, pCalendarChecked) -> {
            selectedNextDate = date;
            currentMonthView.clearSelection();
            currentMonthView.removeDecorators();
            nextMonthView.removeDecorators();
            if (pCalendarChecked) {
                nextSelected = 1;
                selectedDate = date;
                txDateFrom.setText(dateFormat.format(date.getDate()));
                txDateTo.setText(dateFormat.format(selectedDate.getDate()));
                nextMonthView.addDecorator(selectedDayDecorator);
                nextMonthView.invalidateDecorators();
            } else {
                nextSelected = 0;
            }
            if (currentSelected == 1 && nextSelected == 1) {
                coupleMonthsRange();
            }
        });
        // Accepts a range drawn inside the left grid only when no right-grid day is pending and at
        // least two days are covered. For example, dragging from the 5th to the 12th reports the
        // 5th and the 12th.
        currentMonthView.setOnRangeSelectedListener((widget, dates) -> {
            if (nextSelected != 1) {
                if (dates.size() >= 2) {
                    lstSelectedDays.clear();
                    selectedCurrentDate = dates.get(0);
                    selectedNextDate = dates.get(dates.size() - 1);
                    setDateText();
                    currentSelected = 0;
                    lstSelectedDays = dates;
                    currentMonthView.addDecorators(selectedDaysDecorator);
                    currentMonthView.invalidateDecorators();
                    nextMonthView.removeDecorators();
                    calendarValueGetListener.getSelectedValue(selectedCurrentDate, selectedNextDate);
                }
            }
        });
        // Mirror of the left-grid range handler, skipped while a left-grid day is pending; it also
        // re-adds the single-day decorator on this grid.
        nextMonthView.setOnRangeSelectedListener((widget, dates) -> {
            if (currentSelected != 1) {
                if (dates.size() >= 2) {
                    lstSelectedDays.clear();
                    selectedCurrentDate = dates.get(0);
                    selectedNextDate = dates.get(dates.size() - 1);
                    setDateText();
                    nextSelected = 0;
                    lstSelectedDays = dates;
                    nextMonthView.addDecorator(selectedDayDecorator);
                    nextMonthView.addDecorator(selectedDaysDecorator);
                    nextMonthView.invalidateDecorators();
                    currentMonthView.removeDecorators();
                    calendarValueGetListener.getSelectedValue(selectedCurrentDate, selectedNextDate);
                }
            }
        });
        goLastMonth.setOnClickListener(view -> {
            // A step of two months moves the pair to the next non-overlapping pair, for example
            // from January/February to March/April.
            monthChangeButtonListener(-2);

        });
        goNextMonth.setOnClickListener(view -> {
            monthChangeButtonListener(2);
        });

    }

    public Activity getActivity() {
        return activity;
    }

    //changes deux layout a la fois, mais assure un range continu
    private void monthChangeButtonListener(int offset) {
        currentMonth.add(Calendar.MONTH, offset);
        nextMonth.add(Calendar.MONTH, offset);
        //se prepare a coupler les deux
        lastDayOfCurrentMonth = CalendarDay.from(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH), currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        firstDayOfNextMonth = CalendarDay.from(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), nextMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
        currentMonthView.setCurrentDate(currentMonth.getTime());
        nextMonthView.setCurrentDate(nextMonth.getTime());

        // DateFormatSymbols.getMonths can return 13 entries; % 12 keeps the index between 0 and
        // 11.
        txTitleCurrentMonth.setText(CommonsCore.getResourceString(activity, R.string.text_space_text, StringsUtils.capitalizeFirstLetter(new DateFormatSymbols(RoverCashLanguage.getCurrentLocale()).getMonths()[currentMonth.get(Calendar.MONTH) % 12]), Integer.toString(currentMonth.get(Calendar.YEAR))));
        // The month name is derived from the left month plus one, while the year comes from
        // nextMonth. For example, December 2024 on the left gives January 2025 on the right.
        txTitleNextMonth.setText(CommonsCore.getResourceString(activity, R.string.text_space_text, StringsUtils.capitalizeFirstLetter(new DateFormatSymbols(RoverCashLanguage.getCurrentLocale()).getMonths()[(currentMonth.get(Calendar.MONTH) + 1) % 12]), Integer.toString(nextMonth.get(Calendar.YEAR))));

    }

    //couple les deux calendriers et rend la selection visible, puis envoie les deux dates dans un callback
    private void coupleMonthsRange() {
        lstSelectedDays.clear();
        currentMonthView.dispatchOnRangeSelected(selectedCurrentDate, lastDayOfCurrentMonth);
        nextMonthView.dispatchOnRangeSelected(firstDayOfNextMonth, selectedNextDate);
        setDateText();
        currentSelected = 0;
        nextSelected = 0;
        // The list holds the left segment followed by the right segment, which is what
        // SelectedDaysDecorator tests against.
        lstSelectedDays.addAll(currentMonthView.getRangeDateList(selectedCurrentDate, lastDayOfCurrentMonth));
        lstSelectedDays.addAll(nextMonthView.getRangeDateList(firstDayOfNextMonth, selectedNextDate));
        currentMonthView.addDecorator(selectedDaysDecorator);
        nextMonthView.addDecorator(selectedDaysDecorator);
        currentMonthView.invalidateDecorators();
        nextMonthView.invalidateDecorators();
        calendarValueGetListener.getSelectedValue(selectedCurrentDate, selectedNextDate);
    }

    public void setCalendarValueGetListener(CalendarValueGetListener listener) {
        calendarValueGetListener = listener;
    }

    //rend invisible les boutons des modes par mois etc.
    private void discardCalendarRes(MaterialCalendarView calendar) {
        calendar.setTopbarVisible(false);
        calendar.setPagingEnabled(false);
        calendar.setDateSelected(selectedDate, true);
        calendar.setSmoothAnimated(false);
        calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
    }

    //échange les valeurs si la date de début de selection est plus haute que la date de fin, d'ou l'utilisation des clones
    private void setDateText() {
        if (selectedCurrentDate.isAfter(selectedNextDate)) {
            Date firstDate = selectedCurrentDate.getDate();
            selectedCurrentDate = CalendarDay.from(selectedNextDate.getDate());
            selectedNextDate = CalendarDay.from(firstDate);
        }
        txDateFrom.setText(dateFormat.format(selectedCurrentDate.getDate()));
        txDateTo.setText(dateFormat.format(selectedNextDate.getDate()));
    }


    private void initDecorators() {
        selectedDayDecorator = new SelectedDayDecorator();
        selectedDaysDecorator = new SelectedDaysDecorator();
    }


    /**
     * Only the left grid gets the single-day decorator here; the right grid receives decorators
     * when a selection happens.
     */
    private void initMonths() {
        currentMonthView = customView.findViewById(R.id.current_month);
        currentMonth.setTime(new Date());
        currentMonthView.addDecorator(selectedDayDecorator);
        discardCalendarRes(currentMonthView);
        initCalendarStyle(currentMonthView);

        nextMonthView = customView.findViewById(R.id.next_month);
        nextMonthView.setCurrentDate(nextMonth.getTime());
        discardCalendarRes(nextMonthView);
        initCalendarStyle(nextMonthView);
    }

    /**
     * Uses the month field, so it has to run after initDates.
     */
    private void initBiCalendarHead() {
        txTitleCurrentMonth = customView.findViewById(R.id.tx_current_month);
        txTitleNextMonth = customView.findViewById(R.id.tx_next_month);
        txTitleCurrentMonth.setText(CommonsCore.getResourceString(activity, R.string.text_space_text, StringsUtils.capitalizeFirstLetter(new DateFormatSymbols(RoverCashLanguage.getCurrentLocale()).getMonths()[month % 12]), Integer.toString(currentMonth.get(Calendar.YEAR))));
        txTitleNextMonth.setText(CommonsCore.getResourceString(activity, R.string.text_space_text, StringsUtils.capitalizeFirstLetter(new DateFormatSymbols(RoverCashLanguage.getCurrentLocale()).getMonths()[(month + 1) % 12]), Integer.toString(nextMonth.get(Calendar.YEAR))));

        goLastMonth = customView.findViewById(R.id.left_arrow_last_month);
        goNextMonth = customView.findViewById(R.id.right_arrow_next_month);

    }

    //récupère la date d'aujourdhui, initie les cellules correspondant au dernier jour du mois courant et au premier du mois suivant
    private void initDates() {
        selectedDate = CalendarDay.from(new Date());
        currentMonth = Calendar.getInstance();
        int year = currentMonth.get(Calendar.YEAR);
        month = currentMonth.get(Calendar.MONTH);
        nextMonth = Calendar.getInstance();
        // Adding one month to 31 January lands on the last day of February, so nextMonth still
        // names the following month.
        nextMonth.add(Calendar.MONTH, 1);
        lastDayOfCurrentMonth = CalendarDay.from(year, month, currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        firstDayOfNextMonth = CalendarDay.from(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), nextMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Picks text styles from substrings of String.valueOf(activity). The two checks are
     * independent, and when neither matches the library's default style is kept.
     */
    private void initCalendarStyle(MaterialCalendarView calendarView) {
        if (String.valueOf(activity).contains("rovercash")) {
            calendarView.setDateTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date_Gros_RC);
            calendarView.setWeekDayTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date_Gros_RC);
        }
        if (String.valueOf(activity).contains("airkitchen")) {
            calendarView.setDateTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date_Gros_AK);
            calendarView.setWeekDayTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date_Gros_AK);
        }

    }

    /**
     * Receives the start and end day of a selection; a single unselected day is reported as both.
     */
    public interface CalendarValueGetListener {
        void getSelectedValue(CalendarDay dateEntree, CalendarDay dateSortie);
    }

    /**
     * Reads selectedDate each time decorators are invalidated, so reassigning the field and
     * calling invalidateDecorators moves the mark.
     */
    private class SelectedDayDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return day.equals(selectedDate);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Applies the same substring rule as initCalendarStyle: a circle background and a text
            // span with the blanc color.
            if (String.valueOf(activity).contains("rovercash")) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.circle_green));
                view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blanc)));
            }
            if (String.valueOf(activity).contains("airkitchen")) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.circle_red));
                view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blanc)));
            }
        }
    }

    /**
     * The day is tested by membership in lstSelectedDays, so the highlight covers exactly the days
     * collected by the last completed range.
     */
    private class SelectedDaysDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return lstSelectedDays.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            if (String.valueOf(activity).contains("rovercash")) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.circle_green));
                view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blanc)));
            }
            if (String.valueOf(activity).contains("airkitchen")) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.circle_red));
                view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blanc)));
            }
        }
    }
}
