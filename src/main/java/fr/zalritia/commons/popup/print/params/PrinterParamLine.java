/*
 * Shows one labelled EditText line for a printer setting, with the label and the field sharing the
 * width equally. The value is held as a string: the int constructor converts its number. getValue
 * returns the field's current text once generateView has built the field, and the starting value
 * before that.
 */
package fr.zalritia.commons.popup.print.params;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A printer setting typed in a field (a number unless built as text): its label and the field. */
public class PrinterParamLine extends PrinterParam {

    private String value;
    private final boolean numeric;
    private EditText field;

    public PrinterParamLine(Context context, String label, int value, EditionListener editionListener) {
        this(context, label, String.valueOf(value), true, editionListener);
    }

    /** A text (numeric false) or number setting. */
    protected PrinterParamLine(Context context, String label, String value, boolean numeric, EditionListener editionListener) {
        super(context, label, editionListener);
        // A null starting value becomes an empty string, so getValue never returns null.
        this.value = value == null ? "" : value;
        this.numeric = numeric;
    }

    @Override
    public View generateView(ViewGroup container) {
        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView lib = new TextView(context);
        lib.setText(label);
        line.addView(lib, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        field = new EditText(context);
        // Numeric lines accept signed whole numbers only, yet getValue still hands the listener a
        // String such as "-5", not an Integer.
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
        field.setText(value);
        line.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return line;
    }

    @Override
    public Object getValue() {
        if (field != null) {
            // Each call copies the field's text into value, so the last text read is kept for
            // later calls.
            value = field.getText().toString();
        }
        return value;
    }
}
