package fr.zalritia.commons.graphics.materialcalendarview;

/** Told when the calendar shows another month (date: its first day). */
public interface OnMonthChangedListener {
    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
