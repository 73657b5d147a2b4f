/*
 * Wraps the field's existing focus listener: the constructor keeps it and installs itself in its
 * place. On each focus change it first logs, only on focus loss, the field text followed by the
 * extra params, then forwards the event to the kept listener.
 */
package fr.zalritia.commons.ui;

import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.logger.Log_User;

/** Logs what the user typed in a field (Log_User saisie) when the field loses the focus. */
public class LMLogSaisie implements View.OnFocusChangeListener {

    private final TextView field;
    private final Log_User.Element element;
    private final View.OnFocusChangeListener previous;
    private final Object[] params;

    public LMLogSaisie(TextView field, Log_User.Element element, Object... params) {
        this.field = field;
        this.element = element;
        this.params = params;
        this.previous = field.getOnFocusChangeListener();
        field.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // The text goes first: with params ("a", 2) and text "x", the logged values are ["x",
            // "a", 2].
            Object[] values = new Object[params.length + 1];
            values[0] = field.getText().toString();
            System.arraycopy(params, 0, values, 1, params.length);
            Log_User.logSaisie(element, values);
        }
        if (previous != null) {
            previous.onFocusChange(v, hasFocus);
        }
    }
}
