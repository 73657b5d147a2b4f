/*
 * Binds a printer, given either as a PrinterModel or as an LMBAbstractTicketPrinter, to a row in
 * the printer configuration list. Each bind builds the row through ConfigDeviceViewGenerator,
 * replaces itemView with the view the generator returns, and wires the details container to open a
 * PrinterDetailsPopup. Removals from the row and from the popup are passed to the listener set by
 * addListener, so addListener must run before either can reach anyone. Renaming edits the
 * inherited printer, saves it and updates the name label in place.
 */
package fr.zalritia.commons.activities.configurationsNew.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigDeviceViewGenerator;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.ticket.PrinterDetailsPopup;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

import org.apache.commons.lang3.StringUtils;

public class NewRCConfigPrinterHolder extends ConfigPrinterHolder {

    /**
     * Receives removal events from bound rows and is handed to every details popup; it stays null
     * until addListener is called.
     */
    protected PrinterAdapter.dataSetChangedListener listener;

    public NewRCConfigPrinterHolder(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void addListener(PrinterAdapter.dataSetChangedListener listener){
        this.listener = listener;
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // Tablet mode inflates the full layout and every other mode inflates the reduced one.
        if(CommonsCore.isTabMode()){
            return inflater.inflate(R.layout.layout_printer_config_lines, parent, false);
        } else {
            return inflater.inflate(R.layout.p_reduced_layout_printer_config_lines, parent, false);
        }
    }

    /**
     * Nothing to prepare here because all wiring happens in bindView, once a printer is known.
     */
    @Override
    protected void initView() {
    }

    /**
     * Unlike the LMBAbstractTicketPrinter overload, removal here goes through the generator's
     * remove listener instead of a btnSupprimer handler, and only onPrinterRemoved is forwarded to
     * the holder's listener.
     */
    public void bindView(PrinterModel printer) {
        ConfigDeviceViewGenerator viewGenerator = new ConfigDeviceViewGenerator(printer, activity, itemView, false);
        viewGenerator.setRemoveListener(new PrinterAdapter.dataSetChangedListener() {
            @Override
            public void notifyDataSetChanged(LMBAbstractTicketPrinter printer) {

            }

            @Override
            public void onPrinterRemoved(String printerUuid) {
                listener.onPrinterRemoved(printerUuid);
            }
        });
        // From here on itemView is the view the generator returns, so the findViewById calls below
        // must come after this assignment.
        itemView = viewGenerator.generateReducedPrinterView();

        View btnMoreDetail = itemView.findViewById(R.id.container_expand_details);
        // onClickDone builds a new popup on every click and gives it the holder's listener, so a
        // removal started from the popup reaches the list.
        btnMoreDetail.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_MORE_DETAILS, printer.getDeviceName()) {
            @Override
            public void onClickDone(View v) {
                PrinterDetailsPopup detailsPopup = new PrinterDetailsPopup(activity, printer);
                detailsPopup.setListener(listener);
                detailsPopup.show(activity);

            }
        });
    }

    protected PrinterDetailsPopup generatePrinterDetailsPopup(PrinterModel printer) {
        return new PrinterDetailsPopup(activity,printer);
    }

    @Override
    public void bindView(LMBAbstractTicketPrinter printer) {
        ConfigDeviceViewGenerator viewGenerator = new ConfigDeviceViewGenerator(printer,activity,itemView,false);
        itemView = viewGenerator.generateReducedPrinterView();

        View btnMoreDetail = itemView.findViewById(R.id.container_expand_details);
        btnMoreDetail.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_MORE_DETAILS, printer.getDeviceName()) {
            @Override
            public void onClickDone(View v) {
                PrinterDetailsPopup detailsPopup = new PrinterDetailsPopup(activity, printer);
                detailsPopup.setListener(listener);
                detailsPopup.show(activity);
            }
        });
        // Deletion is wired through the inherited initSupprimer with the printer's UUID, and the
        // Runnable passes the same UUID on to the listener.
        View btnSupprimer = itemView.findViewById(R.id.btnSupprimer);
        initSupprimer(activity, btnSupprimer, printer.getUUID(), new Runnable() {
            @Override
            public void run() {
                listener.onPrinterRemoved(printer.getUUID());
            }
        });
    }

    protected PrinterDetailsPopup generatePrinterDetailsPopup(LMBAbstractTicketPrinter printer) {
        return new PrinterDetailsPopup(activity,printer);
    }

    @Override
    protected void onClickEditPrinterName() {
        // The popup opens prefilled with the current name. A blank or whitespace-only result
        // leaves the name, the saved device and the label all unchanged.
        InputPopupNice inputPopupNice = new InputPopupNice(activity.getString(R.string.printer_lib_edt));
        inputPopupNice.setDefaultValue(printer.getDeviceName());
        inputPopupNice.setOnValidateListener((onResult) -> {
            if(StringUtils.isNotBlank(onResult)) {
                printer.setDeviceName(onResult);
                printer.saveDevice();
                ((TextView) itemView.findViewById(R.id.lib_printer)).setText(onResult);
            }
        });
        inputPopupNice.show(activity);
    }

    /**
     * This is the same label id that onClickEditPrinterName updates after a rename.
     */
    @Override
    public int getPrinterNameResId() {
        return R.id.lib_printer;
    }
}
