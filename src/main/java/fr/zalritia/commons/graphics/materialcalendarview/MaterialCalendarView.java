/*
 * Builds the whole calendar in code: a top bar with previous and next arrows around the month
 * title, a row of short week-day names starting at the locale's first day of the week, and a grid
 * of six by seven day cells. The month field holds the first day of the shown month. render
 * redraws the title, the arrows and every cell from it, together with the selected days, the
 * highlighted days and the decorators, and each setter that changes any of these calls render.
 * Cells outside the month are blank and ignore taps; taps on the others go through onDayClicked,
 * which updates selectedDates and then calls the matching listener.
 */
package fr.zalritia.commons.graphics.materialcalendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;

/**
 * A month calendar: a top bar (previous month, title, next month), the week days and six weeks
 * of days. A tap selects a day; in range mode a second tap selects every day between the two and
 * hands them to the range listener. Decorators change the look of chosen days, highlighted dates
 * are written in bold.
 */
public class MaterialCalendarView extends LinearLayout {

    public static final int SELECTION_MODE_SINGLE = 1;
    public static final int SELECTION_MODE_RANGE = 3;

    public interface OnDateSelectedListener {
        void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
    }

    /**
     * Kept on day 1 of the shown month: render computes where the grid starts from its day of the
     * week, and paging adds months to it.
     */
    private final Calendar month = Calendar.getInstance();
    private final LinearLayout topBar;
    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final LinearLayout weekDays;
    /**
     * The cells in row order, with index = week * 7 + column. dayOfView holds the day shown in
     * each cell, or null for cells outside the month.
     */
    private final TextView[] dayViews = new TextView[42];
    private final CalendarDay[] dayOfView = new CalendarDay[42];
    /**
     * Kept in selection order; in range mode it holds the whole range after a second tap.
     */
    private final List<CalendarDay> selectedDates = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final Set<CalendarDay> highlightedDates = new HashSet<>();
    private int selectionMode = SELECTION_MODE_SINGLE;
    /**
     * A resolved colour value, not a resource id, used to fill the circle behind selected days.
     */
    private int selectionColor;
    private int dateTextAppearance;
    private boolean pagingEnabled = true;
    private boolean smoothAnimated = true;
    private OnDateSelectedListener onDateSelectedListener;
    private OnRangeSelectedListener onRangeSelectedListener;
    private OnMonthChangedListener onMonthChangedListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Falls back to the green resource when RCCommons has no theme; the colour is resolved
        // here, once.
        selectionColor = ContextCompat.getColor(context, RCCommons.getAppTheme() != null ? RCCommons.getColor() : R.color.green);
        // Moved to day 1 before the first render, because the grid layout depends on it.
        month.set(Calendar.DAY_OF_MONTH, 1);

        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        previous = cell(context, "<");
        title = cell(context, "");
        next = cell(context, ">");
        topBar.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Weights of 1, 5 and 1 give the title five sevenths of the width between the two arrows.
        topBar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        topBar.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        previous.setOnClickListener(v -> changeMonth(-1));
        next.setOnClickListener(v -> changeMonth(1));
        addView(topBar);

        weekDays = new LinearLayout(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed from 1 (Sunday) to 7 (Saturday), and this formula
            // rotates it from the locale's first day. With first = 2 (Monday), i = 0 gives index 2
            // and i = 6 gives (1 + 6) % 7 + 1 = 1, which is Sunday.
            weekDays.addView(cell(context, names[(first - 1 + i) % 7 + 1]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekDays);

        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                final int index = week * 7 + d;
                TextView day = cell(context, "");
                // The listener reads dayOfView at tap time, so after paging a cell reports the day
                // it shows now, and null when it is blank.
                day.setOnClickListener(v -> onDayClicked(dayOfView[index]));
                dayViews[index] = day;
                row.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }
        render();
    }

    private static TextView cell(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // 6dp converted to pixels; for example, 12 px at density 2.
        int padding = Math.round(6 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        return view;
    }

    private void changeMonth(int offset) {
        if (!pagingEnabled) {
            return;
        }
        // Adding or removing a month from day 1 stays on day 1, so the grid start stays correct.
        month.add(Calendar.MONTH, offset);
        render();
        if (onMonthChangedListener != null) {
            // The listener gets the first day of the newly shown month, after the grid is redrawn.
            onMonthChangedListener.onMonthChanged(this, CalendarDay.from(month));
        }
    }

    private void onDayClicked(CalendarDay day) {
        // The day is null for blank cells outside the month, and a disabled view ignores taps.
        if (day == null || !isEnabled()) {
            return;
        }
        // A range is made only when exactly one day is selected and a different day is tapped.
        // Tapping a third day after a range, or the same day again, starts over with a single
        // selection in the code below.
        if (selectionMode == SELECTION_MODE_RANGE && selectedDates.size() == 1 && !selectedDates.get(0).equals(day)) {
            List<CalendarDay> range = getRangeDateList(selectedDates.get(0), day);
            selectedDates.clear();
            selectedDates.addAll(range);
            render();
            if (onRangeSelectedListener != null) {
                onRangeSelectedListener.onRangeSelected(this, range);
            }
            return;
        }
        selectedDates.clear();
        selectedDates.add(day);
        render();
        if (onDateSelectedListener != null) {
            // Always reported as selected: a tap never deselects a day.
            onDateSelectedListener.onDateSelected(this, day, true);
        }
    }

    /** Every day from first to last (in either order), in date order. */
    public List<CalendarDay> getRangeDateList(CalendarDay first, CalendarDay last) {
        // Swapping the bounds makes the order of the arguments irrelevant. The bounds are
        // inclusive, so first equal to last gives one day.
        CalendarDay from = first.isAfter(last) ? last : first;
        CalendarDay to = first.isAfter(last) ? first : last;
        List<CalendarDay> days = new ArrayList<>();
        Calendar c = from.getCalendar();
        CalendarDay day = from;
        while (!day.isAfter(to)) {
            days.add(day);
            // Calendar.add rolls over into the next month and year. For example, from the 30th of
            // a 31-day month the range goes 30, 31, then day 1 of the next month.
            c.add(Calendar.DAY_OF_MONTH, 1);
            day = CalendarDay.from(c);
        }
        return days;
    }

    /** Hands the days from first to last to the range listener, as a second tap would. */
    public void dispatchOnRangeSelected(CalendarDay first, CalendarDay last) {
        // Does not change selectedDates and does not redraw; only the listener hears of the range.
        if (onRangeSelectedListener != null) {
            onRangeSelectedListener.onRangeSelected(this, getRangeDateList(first, last));
        }
    }

    private void render() {
        title.setText(String.format("%s %d", new DateFormatSymbols().getMonths()[month.get(Calendar.MONTH)], month.get(Calendar.YEAR)));
        previous.setEnabled(pagingEnabled);
        next.setEnabled(pagingEnabled);
        Calendar c = (Calendar) month.clone();
        // This is the number of leading cells taken from the previous month. A month starting on a
        // Wednesday (4), with Monday (2) as the first day, gives (4 - 2 + 7) % 7 = 2.
        int offset = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -offset);
        // 42 cells cover any month: at most 6 leading days plus 31 days is 37.
        for (int i = 0; i < 42; i++) {
            CalendarDay day = CalendarDay.from(c);
            boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            // Days of neighbouring months are shown blank and stored as null, so taps on them are
            // ignored.
            dayOfView[i] = inMonth ? day : null;
            renderDay(dayViews[i], inMonth ? day : null);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void renderDay(TextView view, CalendarDay day) {
        // Applied first, so the bold or normal style set below comes last.
        if (dateTextAppearance != 0) {
            TextViewCompat.setTextAppearance(view, dateTextAppearance);
        }
        // Cleared first, so a cell that now shows another day keeps no old selection circle or
        // decorator background.
        view.setBackground(null);
        if (day == null) {
            view.setText("");
            return;
        }
        DayViewFacade facade = new DayViewFacade();
        // Decorators run in the order they were added, on one shared facade. A later background
        // replaces an earlier one, while spans add up.
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                decorator.decorate(facade);
            }
        }
        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.spans) {
            // Each span covers the whole day number.
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        view.setTypeface(null, highlightedDates.contains(day) ? Typeface.BOLD : Typeface.NORMAL);
        // A decorator's background wins over the selection circle, so a decorated selected day
        // shows no circle.
        if (facade.backgroundDrawable != null) {
            view.setBackground(facade.backgroundDrawable);
        } else if (selectedDates.contains(day)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(selectionColor);
            view.setBackground(circle);
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.onRangeSelectedListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        this.onMonthChangedListener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        // A null decorator is ignored and causes no redraw.
        if (decorator == null) {
            return;
        }
        decorators.add(decorator);
        render();
    }

    public void addDecorators(DayViewDecorator... decorators) {
        for (DayViewDecorator decorator : decorators) {
            this.decorators.add(decorator);
        }
        // A single redraw after all of them are added.
        render();
    }

    public void removeDecorators() {
        decorators.clear();
        render();
    }

    /**
     * Redraws the grid, so each decorator is asked again for every shown day.
     */
    public void invalidateDecorators() {
        render();
    }

    public void setCurrentDate(Date date) {
        setCurrentDate(CalendarDay.from(date));
    }

    public void setCurrentDate(CalendarDay day) {
        // day must not be null. Only its month and year are kept, and the selection is left
        // unchanged.
        month.setTime(day.getDate());
        month.set(Calendar.DAY_OF_MONTH, 1);
        render();
    }

    public CalendarDay getCurrentDate() {
        // The first day of the shown month.
        return CalendarDay.from(month);
    }

    public void setSelectedDate(Date date) {
        setSelectedDate(CalendarDay.from(date));
    }

    public void setSelectedDate(CalendarDay day) {
        selectedDates.clear();
        // A null day just clears the selection.
        if (day != null) {
            selectedDates.add(day);
        }
        render();
    }

    public void setDateSelected(CalendarDay day, boolean selected) {
        // Removing first avoids duplicates; a day selected again moves to the end of the list.
        selectedDates.remove(day);
        if (selected) {
            selectedDates.add(day);
        }
        render();
    }

    public List<CalendarDay> getSelectedDates() {
        // Returns a copy, so callers cannot change the selection held by the view.
        return new ArrayList<>(selectedDates);
    }

    public void clearSelection() {
        selectedDates.clear();
        render();
    }

    public void setHighlightedDates(List<Date> dates) {
        highlightedDates.clear();
        for (Date date : dates) {
            // Each Date is converted to a day, so its time is ignored.
            highlightedDates.add(CalendarDay.from(date));
        }
        render();
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        // Going back to single mode keeps only the first selected day. In every other case the
        // mode changes without a redraw.
        if (selectionMode == SELECTION_MODE_SINGLE && selectedDates.size() > 1) {
            CalendarDay first = selectedDates.get(0);
            setSelectedDate(first);
        }
    }

    public void setSelectionColor(int color) {
        // Takes a colour value, not a resource id.
        this.selectionColor = color;
        render();
    }

    public void setTopbarVisible(boolean visible) {
        topBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPagingEnabled(boolean enabled) {
        // With paging disabled, both arrows are greyed out and changeMonth returns early.
        this.pagingEnabled = enabled;
        render();
    }

    public void setSmoothAnimated(boolean smoothAnimated) {
        this.smoothAnimated = smoothAnimated;
    }

    public void setDateTextAppearance(int resId) {
        this.dateTextAppearance = resId;
        render();
    }

    public void setWeekDayTextAppearance(int resId) {
        // Only the existing week-day cells are styled. render never touches them, so the style
        // stays.
        for (int i = 0; i < weekDays.getChildCount(); i++) {
            TextViewCompat.setTextAppearance((TextView) weekDays.getChildAt(i), resId);
        }
    }

    public void setHeaderTextAppearance(int resId) {
        TextViewCompat.setTextAppearance(title, resId);
    }
}
