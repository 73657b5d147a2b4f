package fr.zalritia.commons.ui;

import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.logger.Log_User;

/** Logs what the user typed in a field (Log_User saisie) when the field loses the focus. */
public class LMLogSaisie implements View.OnFocusChangeListener {

    private final TextView field;
    private final Log_User.Element element;
    private final View.OnFocusChangeListener previous;

    public LMLogSaisie(TextView field, Log_User.Element element) {
        this.field = field;
        this.element = element;
        this.previous = field.getOnFocusChangeListener();
        field.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            Log_User.logSaisie(element, field.getText().toString());
        }
        if (previous != null) {
            previous.onFocusChange(v, hasFocus);
        }
    }
}
