/*
 * Builds an EditText for dates and rewrites its content after every edit. Non-digits are dropped,
 * at most eight digits are kept, and slashes go in after the day and the month, so the text always
 * reads as the start of dd/MM/yyyy. Callers put getView() in a layout and read the raw text back
 * with getValue().
 */
package fr.zalritia.core.interfaces;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date field typed as dd/MM/yyyy: the slashes come by themselves as the digits are typed.
 */
public class DateFormatter {
    public static final String PATTERN = "dd/MM/yyyy";

    private final EditText editText;
    /**
     * Set while the watcher rewrites the text: s.replace calls afterTextChanged again, and this
     * flag makes that nested call return at once.
     */
    private boolean formatting;

    public DateFormatter(Context context) {
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        editText.setHint(PATTERN.toLowerCase(Locale.FRANCE).replace("yyyy", "aaaa").replace("dd", "jj"));
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                formatting = true;
                // Typing "12a03" keeps the digits "1203", which are rebuilt below as "12/03". A
                // pasted "120320241" is cut to "12032024" and shown as "12/03/2024".
                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.length() > 8) {
                    digits = digits.substring(0, 8);
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 2 || i == 4) {
                        sb.append('/');
                    }
                    sb.append(digits.charAt(i));
                }
                // Rewriting only when the result differs skips the edit when the user already
                // typed the slash in the right place.
                if (!sb.toString().equals(s.toString())) {
                    s.replace(0, s.length(), sb);
                }
                formatting = false;
            }
        });
    }

    public View getView() {
        return editText;
    }

    public void setDate(Date date) {
        editText.setText(date == null ? "" : new SimpleDateFormat(PATTERN, Locale.FRANCE).format(date));
    }

    /** The text typed, dd/MM/yyyy when complete. */
    public String getValue() {
        return editText.getText().toString();
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public boolean requestFocus() {
        return editText.requestFocus();
    }
}
