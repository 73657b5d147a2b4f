package fr.zalritia.commons.activities.configurationsNew.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * Row of a printer in the configuration: its view (inflateView, then initView) and, from the
 * subclasses, the printer's name and removal. The list holding it is told through its
 * PrinterHolderListener.
 */
public abstract class ConfigPrinterHolder {

    public interface PrinterHolderListener {
        void onPrinterRemoved(String printerUUID);

        /** The printers changed: the list shows them again. */
        default void refreshList() {
        }
    }

    protected final Activity activity;
    protected View itemView;
    protected LMBAbstractTicketPrinter printer;
    protected PrinterHolderListener holderListener;

    public ConfigPrinterHolder(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.itemView = inflateView(activity.getLayoutInflater(), parent);
        initView();
    }

    public abstract View inflateView(LayoutInflater inflater, ViewGroup parent);

    protected abstract void initView();

    protected void onClickEditPrinterName() {
    }

    public int getPrinterNameResId() {
        return R.id.lib_printer;
    }

    public View getView() {
        return itemView;
    }

    /** Shows a printer in use on this terminal. */
    public void bindView(LMBAbstractTicketPrinter printer) {
        this.printer = printer;
    }

    public void setOnListener(PrinterHolderListener listener) {
        this.holderListener = listener;
    }

    /**
     * The button removes the printer, once confirmed: its record goes, it is no longer the
     * favourite one, then onRemoved runs.
     */
    public static void initSupprimer(final Activity activity, View btnSupprimer, final String printerUUID, final Runnable onRemoved) {
        if (btnSupprimer == null) {
            return;
        }
        btnSupprimer.setOnClickListener(v -> {
            YesNoPopupNice popup = new YesNoPopupNice(activity.getString(R.string.delete_peripherique_sure));
            popup.setOnValidateListener(yes -> {
                if (yes) {
                    QueryExecutor.rawQuery("DELETE FROM " + PrinterModel.SQL_TABLE + " WHERE " + new PrinterModel().getUuidCol() + " = ?", new Object[]{printerUUID});
                    if (printerUUID != null && printerUUID.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.FAVORIS_PRINTER))) {
                        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.FAVORIS_PRINTER, "");
                    }
                    if (onRemoved != null) {
                        onRemoved.run();
                    }
                }
            });
            popup.show(activity);
        });
    }
}
