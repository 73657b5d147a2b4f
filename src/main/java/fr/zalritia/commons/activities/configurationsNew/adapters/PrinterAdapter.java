/*
 * Shows printer rows in a LinearLayout through the inner LinearPrinterAdapter. It works in one of
 * two modes fixed at construction: instantiated mode lists printer objects built from each model,
 * and the other mode lists the models themselves. Subclasses supply the holder for each row
 * through initHolder. Removals reach the adapter by two routes. Each holder's own
 * dataSetChangedListener drops the printer and forwards to the outer listener, while the adapter's
 * onPrinterRemoved, set on each holder when it is bound, drops matching entries from both lists
 * and rebuilds the rows. The constructor never calls setItems, so items reach the layout adapter
 * only through refreshList.
 */
package fr.zalritia.commons.activities.configurationsNew.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.configurationsNew.holders.ConfigPrinterHolder;
import fr.zalritia.commons.activities.configurationsNew.holders.NewRCConfigPrinterHolder;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PrinterAdapter {

    /**
     * Filled only in instantiated mode; it stays empty otherwise.
     */
    private List<LMBAbstractTicketPrinter> printers = new ArrayList<>();
    /**
     * Holds the caller's own list reference, so removals made in onPrinterRemoved also change that
     * list.
     */
    private List<PrinterModel> printerModels;
    private boolean instantiatedMode;
    private dataSetChangedListener listener;
    private LinearPrinterAdapter adapter;

    public PrinterAdapter(LinearLayout linearLayout, List<PrinterModel> printers, dataSetChangedListener listener, boolean instantiatedMode){
        this.listener = listener;
        this.instantiatedMode = instantiatedMode;
        adapter = new LinearPrinterAdapter(linearLayout);
        this.printerModels = printers;
        // Models whose get() returns null are skipped, so printers can end up with fewer entries
        // than printerModels.
        if(instantiatedMode){
            for (PrinterModel printerModel : printers) {
                LMBAbstractTicketPrinter instance = printerModel.get();
                if(instance != null){
                    this.printers.add(instance);
                }
            }
        }
    }

    public void refreshList(){
        adapter.refreshList();
    }

    /**
     * Must return a NewRCConfigPrinterHolder, because createView casts the result to that type.
     */
    public abstract ConfigPrinterHolder initHolder(LayoutInflater inflater, ViewGroup parent);

    public interface dataSetChangedListener {
        void onPrinterRemoved(String printerUUID);
        void notifyDataSetChanged(LMBAbstractTicketPrinter printer);
    }

    public class LinearPrinterAdapter extends LinearLayoutAdapter implements ConfigPrinterHolder.PrinterHolderListener {

        /**
         * One holder per row position, stored in createView and read back in populateView for the
         * same position.
         */
        private Map<Integer, NewRCConfigPrinterHolder> holders = new HashMap<>();

        public LinearPrinterAdapter(LinearLayout linearLayout) {
            super(linearLayout);
        }

        @Override
        public View createView(Object item, int position) {
            NewRCConfigPrinterHolder holder = (NewRCConfigPrinterHolder) initHolder(getLayoutInflater(), linearLayout);
            holder.addListener(new dataSetChangedListener() {
                @Override
                public void onPrinterRemoved(String printerUUID) {
                    listener.onPrinterRemoved(printerUUID);
                }

                @Override
                public void notifyDataSetChanged(LMBAbstractTicketPrinter printer) {
                    // Removes the printer from the instantiated list; the rows are rebuilt only
                    // once that list becomes empty, and the outer listener is told in every case.
                    printers.remove(printer);
                    if(printers.isEmpty()){
                        refreshList();
                    }
                    listener.notifyDataSetChanged(printer);
                }
            });
            holders.put(position, holder);
            return holder.getView();
        }

        @Override
        public void populateView(Object item, View view, int position) {
            NewRCConfigPrinterHolder holder = holders.get(position);
            // A position that got no holder from createView is left unbound.
            if(holder == null) {
                return;
            }
            // The cast must match the mode, as set by setPrinters: printer objects in instantiated
            // mode, models otherwise.
            if(instantiatedMode){
                holder.bindView((LMBAbstractTicketPrinter) item);
            } else {
                holder.bindView((PrinterModel) item);
            }
            holder.setOnListener(this);
        }

        private void setPrinters(){
            if(instantiatedMode){
                this.setItems(printers);
            } else {
                this.setItems(printerModels);
            }

        }

        @Override
        public void refreshList() {
            setPrinters();
            notifyDataSetChanged();
        }

        @Override
        public void onPrinterRemoved(String printerUUID) {
            // Drops the first printer whose UUID matches, and breaking right after remove stops
            // the loop from going on over the changed list. Any exception ends this search but not
            // the method, so the model list is still searched next.
            try {
                for (LMBAbstractTicketPrinter tmpPrinter : printers) {
                    if (tmpPrinter.getUUID().equals(printerUUID)) {
                        printers.remove(tmpPrinter);
                        break;
                    }
                }
            } catch (Exception e){}

            try {
                for (PrinterModel tmpPrinter : printerModels){
                    if(tmpPrinter.getLmUuid().equals(printerUUID)){
                        printerModels.remove(tmpPrinter);
                        break;
                    }
                }
            } catch (Exception e){}
            // Rebuilds the rows from whichever list the current mode uses.
            refreshList();
        }
    }

}
