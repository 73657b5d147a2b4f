package fr.zalritia.commons.graphics.materialcalendarview;

/** Changes the look of the days it chooses. */
public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
