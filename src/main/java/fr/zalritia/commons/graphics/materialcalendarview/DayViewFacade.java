package fr.zalritia.commons.graphics.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** What a decorator may change on a day: its background and spans over its number. */
public class DayViewFacade {

    Drawable backgroundDrawable;
    final List<Object> spans = new ArrayList<>();

    public void setBackgroundDrawable(Drawable drawable) {
        this.backgroundDrawable = drawable;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
