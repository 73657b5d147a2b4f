/*
 * Edits a printer's name and address in a dialog built from two PrinterParamText lines. Each line
 * keeps its own text until validation. On validation, every line's listener receives the current
 * value and writes it into the printer. Only then is the printer saved, the dialog closed and the
 * optional listener told. Closing without validating calls none of the setters.
 */
package fr.zalritia.commons.popup.print.params;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/** Edits a printer's name and address; validating saves the printer and tells the listener. */
public class PopupEditPrinterSettings {

    public interface editPrinterSettingsListener {
        void onSettingsEdited();
    }

    private final Activity activity;
    private final LMBAbstractTicketPrinter printer;
    private final editPrinterSettingsListener listener;
    private Dialog dialog;

    public PopupEditPrinterSettings(Activity activity, LMBAbstractTicketPrinter printer, editPrinterSettingsListener listener) {
        this.activity = activity;
        this.printer = printer;
        this.listener = listener;
    }

    public void show() {
        final List<PrinterParam> params = new ArrayList<>();
        // Each setter lambda casts to String, which holds because a text PrinterParamLine returns
        // its field's text from getValue.
        params.add(new PrinterParamText(activity, activity.getString(R.string.name), printer.getDeviceName(), value -> printer.setDeviceName((String) value)));
        params.add(new PrinterParamText(activity, activity.getString(R.string.address), printer.getAddress(), value -> printer.setAddress((String) value)));
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundResource(R.drawable.dr_solid_white_rounded);
        // generateView creates the field that each param reads later, so getValue returns the
        // user's edits rather than the starting value.
        for (PrinterParam param : params) {
            layout.addView(param.generateView(layout));
        }
        Button validate = new Button(activity);
        validate.setText(R.string.validate);
        validate.setOnClickListener(v -> {
            // Both values are applied before saveDevice, so the save includes the name and the
            // address together.
            for (PrinterParam param : params) {
                param.editionListener.onParamEdited(param.getValue());
            }
            printer.saveDevice();
            DialogUtils.safeDismiss(dialog);
            if (listener != null) {
                listener.onSettingsEdited();
            }
        });
        layout.addView(validate);
        // The dialog field is set after the click handler is installed; the handler reads it at
        // click time, so it closes this dialog.
        dialog = DialogUtils.createAndShow(activity, layout, true, true);
    }

    /** A text setting. */
    private static class PrinterParamText extends PrinterParamLine {
        /**
         * Passing numeric as false gives a plain text field. A null name or address shows as empty
         * and comes back from getValue as an empty string, which is written to the printer on
         * validation.
         */
        PrinterParamText(Activity activity, String label, String value, EditionListener listener) {
            super(activity, label, value, false, listener);
        }
    }
}
