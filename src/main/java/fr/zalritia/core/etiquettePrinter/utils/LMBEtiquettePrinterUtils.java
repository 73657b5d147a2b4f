/*
 * Keeps a static cache of label-printer instances keyed by printer uuid. The cache is filled
 * lazily from EtiquettePrinterModel database rows and rebuilt in full by getPairedPrinterDevices.
 * get and getEtiquettePrinter both check the cache, then load the row by uuid and instantiate it;
 * they differ only in which instanciate overload they call. The favourite printer is resolved from
 * a stored setting and held in a separate static field. Deleting or archiving sets archive_periph,
 * deletes the row, evicts the cache entry, sends a DELETE event and clears the favourite when it
 * matches.
 */
package fr.zalritia.core.etiquettePrinter.utils;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.model.LMBEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LMBEtiquettePrinterUtils {

    /**
     * Entries are stored under the row's getLmUuid(). The whole map is replaced by
     * getPairedPrinterDevices, so printers whose rows are gone drop out there.
     */
    private static HashMap<String, LMBAbstractEtiquettePrinter> printers = new HashMap<>();

    /**
     * A uuid that matches no row, or whose model fails to instantiate, returns null and caches
     * nothing, so each later call queries the database again.
     */
    public static LMBAbstractEtiquettePrinter get(String uuid_printer) {
        if (printers.containsKey(uuid_printer)) {
            return printers.get(uuid_printer);
        }
        EtiquettePrinterModel etiquettePrinterModel = UIFront.get(new LMBSimpleSelect(EtiquettePrinterModel.class, new EtiquettePrinterModel().getUuidCol() + " = '" + uuid_printer + "'"), false);
        if (etiquettePrinterModel != null) {
            // Uses the one-argument overload with null, unlike getEtiquettePrinter.
            LMBAbstractEtiquettePrinter instancedPrinter = etiquettePrinterModel.instanciate(null);
            if (instancedPrinter != null) {
                printers.put(etiquettePrinterModel.getLmUuid(), instancedPrinter);
                return instancedPrinter;
            }
        }
        return null;
    }

    public static List<LMBAbstractEtiquettePrinter> getPairedPrinterDevices() {
        List<EtiquettePrinterModel> printerModels = UIFront.getListOf(EtiquettePrinterModel.class);
        List<LMBAbstractEtiquettePrinter> instances = new ArrayList<>();
        // Each row goes through get, so cached instances are reused and only missing ones are
        // built.
        for (EtiquettePrinterModel model : printerModels) {
            LMBAbstractEtiquettePrinter instance = get(model.getLmUuid());
            if (instance != null) {
                instances.add(instance);
            }
        }

        // The new map is keyed by each instance's getUUID(), not the row's getLmUuid(). When two
        // instances report the same uuid the later one wins, so the returned list holds one
        // printer per key.
        HashMap<String, LMBAbstractEtiquettePrinter> hashMapPrinter = new HashMap<>();
        for (LMBAbstractEtiquettePrinter instance : instances) {
            hashMapPrinter.put(instance.getUUID(), instance);
        }

        printers = hashMapPrinter;
        return new ArrayList<>(hashMapPrinter.values());
    }

    private static LMBAbstractEtiquettePrinter favorisPrinter;


    public static LMBAbstractEtiquettePrinter getFavoriPrinter() {
        // The favourite is looked up again when none is held or the held one no longer reports
        // isFavori(). A stored uuid that matches no row yields null, and the lookup then repeats
        // on every call.
        if(favorisPrinter == null || !favorisPrinter.isFavori()){
            favorisPrinter = get(RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.get());
        }
        return favorisPrinter;
    }

    public static LMBAbstractEtiquettePrinter getEtiquettePrinter(String uuid_printer) {
        if (printers.containsKey(uuid_printer)) {
            return printers.get(uuid_printer);
        }
        EtiquettePrinterModel etiquettePrinterModel = UIFront.get(new LMBSimpleSelect(EtiquettePrinterModel.class, new EtiquettePrinterModel().getUuidCol() + " = '" + uuid_printer + "'"), false);
        if (etiquettePrinterModel != null) {
            LMBAbstractEtiquettePrinter instancedPrinter = etiquettePrinterModel.instanciate();
            if (instancedPrinter != null) {
                printers.put(etiquettePrinterModel.getLmUuid(), instancedPrinter);
                return instancedPrinter;
            }
        }
        return null;
    }

    public static List<LMBAbstractEtiquettePrinter> getUsablePrinterDevices() {
        // Returns a new list with the same printers as getPairedPrinterDevices and no filtering.
        List<LMBAbstractEtiquettePrinter> instances = getPairedPrinterDevices();
        List<LMBAbstractEtiquettePrinter> finaluserPrinters = new ArrayList<>();
        for (LMBAbstractEtiquettePrinter instance : instances) {
            finaluserPrinters.add(instance);
        }
        return finaluserPrinters;
    }

    /**
     * Looks up by the uuid_lm column; a uuid with no row gives null, which the overload below
     * ignores.
     */
    public static void deletePrinter(String uuid){
        deletePrinter(UIFront.get(EtiquettePrinterModel.class, "uuid_lm = '"+uuid+"'"));
    }

    public static void deletePrinter(EtiquettePrinterModel etiquettePrinterModel){
        if(etiquettePrinterModel == null)
            return;
        // archive_periph is set to 0 here and to 1 in archivePrinter. Both then take the same
        // removal path, so the flag is set on the model before its row is deleted.
        etiquettePrinterModel.setData("archive_periph", 0);
        removePrinter(etiquettePrinterModel);
    }

    public static void archivePrinter(String uuid){
        archivePrinter(UIFront.get(EtiquettePrinterModel.class, "uuid_lm = '"+uuid+"'"));
    }

    public static void archivePrinter(EtiquettePrinterModel etiquettePrinterModel){
        if(etiquettePrinterModel == null)
            return;
        etiquettePrinterModel.setData("archive_periph", 1);
        removePrinter(etiquettePrinterModel);
    }

    private static void removePrinter(EtiquettePrinterModel etiquettePrinterModel){
        // Removes the database row and drops the cached instance for this uuid.
        QueryExecutor.delete(etiquettePrinterModel);
        printers.remove(etiquettePrinterModel.getLmUuid());
        etiquettePrinterModel.send(LMBEvent.Type.DELETE);

        // Clear the favourite if it is the removed printer
        if(favorisPrinter != null && favorisPrinter.getUUID().equals(etiquettePrinterModel.getLmUuid())){
            // Both the stored setting and the field are cleared, so the next getFavoriPrinter call
            // cannot return the removed instance.
            RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.set("");
            favorisPrinter = null;
        }
    }
}
