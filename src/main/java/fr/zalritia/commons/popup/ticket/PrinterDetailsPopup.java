/*
 * Shows the view that ConfigDeviceViewGenerator builds for a printer or for a printer model, and
 * wires its validate and cancel buttons to close the dialog. Only the printer constructor keeps a
 * printer, so validating reports a change to the listener only in that form. The model form closes
 * without notifying anyone.
 */
package fr.zalritia.commons.popup.ticket;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigDeviceViewGenerator;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * A printer's details in a popup: editable for a printer of this till, read-only for a stored
 * model. Validate or cancel close it; a removal is told to the listener.
 */
public class PrinterDetailsPopup {

    private final ConfigDeviceViewGenerator generator;
    private final LMBAbstractTicketPrinter printer;
    private PrinterAdapter.dataSetChangedListener listener;
    private Dialog dialog;

    public PrinterDetailsPopup(Activity activity, LMBAbstractTicketPrinter printer) {
        this.printer = printer;
        this.generator = new ConfigDeviceViewGenerator(printer, activity, null, true);
    }

    public PrinterDetailsPopup(Activity activity, PrinterModel printerModel) {
        this.printer = null;
        this.generator = new ConfigDeviceViewGenerator(printerModel, activity, null, true);
    }

    public void setListener(PrinterAdapter.dataSetChangedListener listener) {
        this.listener = listener;
        // The same listener is also given to the generator as its remove listener, so removals are
        // reported through it as well.
        generator.setRemoveListener(listener);
    }

    public void show(Activity activity) {
        View layout = generator.generatePopupPrinterView();
        // The generated view must contain btnValider, since its result is used without a null
        // check; the cancel button may be absent.
        layout.findViewById(R.id.btnValider).setOnClickListener(v -> {
            DialogUtils.safeDismiss(dialog);
            if (listener != null && printer != null) {
                listener.notifyDataSetChanged(printer);
            }
        });
        View cancel = layout.findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(v -> DialogUtils.safeDismiss(dialog));
        }
        // The dialog field is set after the handlers are installed; they read it at click time, so
        // they close this dialog.
        dialog = DialogUtils.createAndShow(activity, layout, true, true);
    }
}
