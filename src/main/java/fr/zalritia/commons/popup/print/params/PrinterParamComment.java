package fr.zalritia.commons.popup.print.params;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A note in the printer settings (a setting this printer lacks); it has no value. */
public class PrinterParamComment extends PrinterParam {

    public PrinterParamComment(Context context, String comment) {
        super(context, comment, value -> {
        });
    }

    @Override
    public View generateView(ViewGroup container) {
        TextView text = new TextView(context);
        text.setText(label);
        return text;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
