package fr.zalritia.commons.utils;

import android.os.SystemClock;
import android.view.View;

import fr.zalritia.core.logger.Log_User;

/**
 * Click listener that logs the user's click (element and its parameters) before running
 * performClick. A null element logs nothing. Built with a delay, a click coming less than that many
 * milliseconds after the last one taken is ignored (neither logged nor performed): a double tap on
 * "print" prints once.
 */
public abstract class PerformedClickListener implements View.OnClickListener {

    private final Log_User.Element element;
    private final Object[] params;
    private final long minDelayMs;
    private long lastClickAt = Long.MIN_VALUE;

    public PerformedClickListener(Log_User.Element element, Object... params) {
        this(0, element, params);
    }

    public PerformedClickListener(int minDelayMs, Log_User.Element element, Object... params) {
        this.minDelayMs = Math.max(0, minDelayMs);
        this.element = element;
        this.params = params;
    }

    @Override
    public void onClick(View v) {
        if (minDelayMs > 0) {
            long now = SystemClock.elapsedRealtime();
            if (lastClickAt != Long.MIN_VALUE && now - lastClickAt < minDelayMs) {
                return;
            }
            lastClickAt = now;
        }
        if (element != null) {
            Log_User.logClick(element, params);
        }
        performClick(v);
    }

    public abstract void performClick(View v);

    /** A click whose log is written by performClick itself. */
    public static abstract class TodoPerformedClick extends PerformedClickListener {
        public TodoPerformedClick() {
            super(null);
        }
    }
}
