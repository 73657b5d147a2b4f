package fr.zalritia.commons.utils;

import android.view.View;

import fr.zalritia.core.logger.Log_User;

/**
 * Click listener that logs the user's click (element and its parameters) before running
 * performClick. A null element logs nothing.
 */
public abstract class PerformedClickListener implements View.OnClickListener {

    private final Log_User.Element element;
    private final Object[] params;

    public PerformedClickListener(Log_User.Element element, Object... params) {
        this.element = element;
        this.params = params;
    }

    @Override
    public void onClick(View v) {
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
