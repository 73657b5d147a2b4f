/*
 * Shows a printer setting as a labelled checkbox starting from the given value. getValue returns a
 * Boolean read from the box once generateView has built it, and the starting value before that.
 */
package fr.zalritia.commons.popup.print.params;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/** An on/off printer setting. */
public class PrinterParamToggle extends PrinterParam {

    private boolean value;
    private CheckBox box;

    public PrinterParamToggle(Context context, String label, boolean value, EditionListener editionListener) {
        super(context, label, editionListener);
        this.value = value;
    }

    @Override
    public View generateView(ViewGroup container) {
        box = new CheckBox(context);
        box.setText(label);
        box.setChecked(value);
        return box;
    }

    @Override
    public Object getValue() {
        if (box != null) {
            value = box.isChecked();
        }
        return value;
    }
}
