/*
 * Finds Star printers and picks per-model settings from the model name. Model names are
 * upper-cased, with null read as empty, then matched by substring or prefix to choose the
 * StarIoExtManager type, the port settings and the emulation. Unknown or null names get Standard,
 * an empty setting and StarPRNT. Device search runs in SearchStarDeviceTask, which records itself
 * in the static currentSearch so that stopSearchDevices can cancel the latest task. Found ports
 * reach the listener as PrinterToAdd entries.
 */
package fr.zalritia.core.printer.starPrinter;

import android.content.Context;
import android.os.AsyncTask;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;

import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recherche des imprimantes Star (reseau, Bluetooth, USB) et reglages de chaque modele :
 * emulation, reglages du port, lecteur de codes-barres integre.
 */
public class LMBStarUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

    /**
     * Port prefixes passed to StarIOPort.searchPrinter, searched in this order: network, then
     * Bluetooth, then USB.
     */
    private static final String[] TARGETS = {"TCP:", "BT:", "USB:"};

    /**
     * Shared by all instances and set by each new task's constructor, so only the most recently
     * created task can be cancelled.
     */
    private static SearchStarDeviceTask currentSearch;

    private static String upper(String modelName) {
        return modelName == null ? "" : modelName.toUpperCase();
    }

    /** Le mPOP a un lecteur de codes-barres. */
    public static StarIoExtManager.Type getStarType(String modelName) {
        return upper(modelName).contains("MPOP") ? StarIoExtManager.Type.WithBarcodeReader : StarIoExtManager.Type.Standard;
    }

    /** Les imprimantes portables (SM-) veulent le reglage "Portable". */
    public static String getPortSettings(String modelName) {
        return upper(modelName).startsWith("SM-") ? "Portable" : "";
    }

    /**
     * The order of the tests matters: a name containing TSP100 gets StarGraphic before any other
     * rule is tried. Example: "sm-t300" becomes "SM-T300", matches the SM-T prefix and gets
     * EscPosMobile.
     */
    public static StarIoExt.Emulation getEmulation(String modelName) {
        String m = upper(modelName);
        if (m.contains("TSP100")) {
            return StarIoExt.Emulation.StarGraphic;
        } else if (m.startsWith("SM-S") || m.startsWith("SM-T")) {
            return StarIoExt.Emulation.EscPosMobile;
        } else if (m.contains("TSP650") || m.contains("TSP700") || m.contains("TSP800") || m.contains("SP700")) {
            return StarIoExt.Emulation.StarLine;
        }
        return StarIoExt.Emulation.StarPRNT;
    }

    @Override
    public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener) {
        LMBStarTicketPrinter.searchDevices(context, deviceSearchListener);
    }

    @Override
    public void stopSearchDevices() {
        if (currentSearch != null) {
            // cancel(true) may also interrupt the background thread. AsyncTask then runs
            // onCancelled instead of onPostExecute, so the listener gets no onFinish for a stopped
            // search.
            currentSearch.cancel(true);
            currentSearch = null;
        }
    }

    /** Cherche sur chaque lien et propose chaque imprimante trouvee. */
    public static class SearchStarDeviceTask extends AsyncTask<Void, Void, List<PortInfo>> {

        private final Context context;
        private final LMBPrinterUtils.DeviceSearchListener listener;

        public SearchStarDeviceTask(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            this.context = context;
            this.listener = listener;
            currentSearch = this;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected List<PortInfo> doInBackground(Void... voids) {
            List<PortInfo> found = new ArrayList<>();
            for (String target : TARGETS) {
                // Cancellation is only checked between targets, so a searchPrinter call that is
                // already running finishes first.
                if (isCancelled()) {
                    break;
                }
                try {
                    found.addAll(StarIOPort.searchPrinter(target, context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<PortInfo> portInfos) {
            if (listener == null) {
                return;
            }
            // Runs on the UI thread. Each port is wrapped by LMBStarTicketPrinter.create before
            // onFinish closes the search.
            for (PortInfo portInfo : portInfos) {
                listener.onDeviceFound(new PrinterToAdd.Basic(LMBStarTicketPrinter.create(portInfo)));
            }
            listener.onFinish();
        }
    }
}
