/*
 * Opens the popup for adding an etiquette printer from the given activity, handing the caller's
 * refresh listener straight to that popup.
 */
package fr.zalritia.commons.process;

import android.app.Activity;

import fr.zalritia.commons.activities.popup.PopupAddEtiquettePrinter;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;

public class AddNewEtiquettePrinterProcess {
    
    public interface AddNewEtiquettePrinterListener{
        void refreshPrinterList();
    }

    /**
     * Static entry point: the new instance is not kept, because its constructor does all the work
     * by showing the popup.
     */
    public static void start(Activity activity, AddNewEtiquettePrinterListener listener){
        new AddNewEtiquettePrinterProcess(activity, listener);
    }

    private AddNewEtiquettePrinterListener listener;
    private Activity activity;
    private EtiquettePrinterModel toAdd;

    private AddNewEtiquettePrinterProcess(Activity activity, AddNewEtiquettePrinterListener listener){
        this.activity = activity;
        this.listener = listener;
        toAdd = new EtiquettePrinterModel();
        // The popup receives only the activity and the listener.
        new PopupAddEtiquettePrinter(activity, listener).show();
    }
}
