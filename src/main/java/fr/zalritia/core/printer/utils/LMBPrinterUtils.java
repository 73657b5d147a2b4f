/*
 * Keeps a process-wide cache of ticket printer objects keyed by UUID and fills it from stored
 * PrinterModel records. Lookups by UUID or by device identification check the cache first, then
 * query the database and cache whatever printer they build. Reading the paired list rebuilds the
 * whole cache. A separately cached favourite printer mirrors the FAVORIS_PRINTER setting: it is
 * re-read when missing or no longer marked favourite, and cleared when its record is removed.
 * Deleting and archiving share one path that drops the cache entry, deletes the model and sends a
 * DELETE event.
 */
package fr.zalritia.core.printer.utils;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMBPrinterUtils {

    /**
     * Shared executor for printer work, built once when the class loads.
     */
    public static final ThreadPoolsManager.RCThreadPoolExecutor PRINTER_POOL = new ThreadPoolsManager.RCThreadPoolExecutor("PRINTER_POOL", 5, 20, 10);
    private static LMBAbstractTicketPrinter favoriPrinter;
    /**
     * Plain HashMap with no locking shown here. getPairedPrinterDevices replaces it with a new
     * map, so callers must not hold on to the old map.
     */
    private static HashMap<String, LMBAbstractTicketPrinter> printers = new HashMap<>();

    /**
     * Removes only the cached entry, so the next get(uuid) rebuilds the printer from the database.
     * favoriPrinter is left as it is.
     */
    public static void reset(String uuid){
        printers.remove(uuid);
    }

    public static LMBAbstractTicketPrinter get(String uuid){
        if(printers.containsKey(uuid)){
            return printers.get(uuid);
        }
        // Doubling single quotes keeps the UUID inside the SQL literal, so ab'c becomes 'ab''c'.
        PrinterModel printerModel = UIFront.get(new LMBSimpleSelect(PrinterModel.class, new PrinterModel().getUuidCol() + " = '" + StringUtils.replace(uuid, "'", "''") + "'"), false);
        if(printerModel != null){
            LMBAbstractTicketPrinter printer = printerModel.instanciate();
            if(printer != null) {
                // The printer is cached under the model's own LM UUID, not under the string that
                // was requested.
                printers.put(printerModel.getLmUuid(), printer);
                return printer;
            }
        }
        return null;
    }

    /**
     * Only a printer that is already cached gets the new model; an uncached UUID is ignored. The
     * favourite field is pointed at the cached instance when the UUIDs match.
     */
    public static void updatePrinterModel(PrinterModel printerModel){
        String uuid = printerModel.getLmUuid();
        LMBAbstractTicketPrinter printer = printers.get(uuid);
        if(printer != null){
            printer.setPrinterModel(printerModel);
            if(favoriPrinter != null && favoriPrinter.getUuid().equals(uuid)){
                favoriPrinter = printer;
            }
        }
    }

    /**
     * When identification is null the method returns null, whether or not the cache holds
     * printers.
     */
    public static LMBAbstractTicketPrinter get(DeviceIdentification identification){
        for (LMBAbstractTicketPrinter printer : printers.values()){
            if(identification == null){
                return null;
            }
            // Cached printers need an exact match on the identification value, but the database
            // fallback below uses a LIKE substring match, so a value of 123 would also match a
            // stored A123B.
            if(StringUtils.equals(printer.getIdentification(), identification.getValue())){
                return printer;
            }
        }
        if(identification != null){
            PrinterModel printerModel = UIFront.get(new LMBSimpleSelect(PrinterModel.class, "device_identification like '%" + StringUtils.replace(identification.getValue(), "'", "''") + "%'"), false);
            if(printerModel != null){
                LMBAbstractTicketPrinter printer = printerModel.get();
                if(printer != null) {
                    printers.put(printerModel.getLmUuid(), printer);
                    return printer;
                }
            }
        }
        return null;
    }

    public static boolean isEmpty(){
        return printers.isEmpty();
    }

    /**
     * A null or blank UUID is stored as an empty string. Dropping the cached favourite makes the
     * next getFavoriPrinter call re-read it from the setting.
     */
    public static void setFavori(String printerUuid) {
        if(StringUtils.isBlank(printerUuid)) printerUuid = "";
        LMBPrinterUtils.favoriPrinter = null;
        RoverCashVariableInstance.FAVORIS_PRINTER.set(printerUuid);
    }

    /**
     * Compares against the stored setting, not against the cached favourite object.
     */
    public static boolean isFavori(String printerUuid) {
        return printerUuid != null && printerUuid.equals(RoverCashVariableInstance.FAVORIS_PRINTER.get());
    }

    /**
     * Adds the printer only if its UUID is absent; an existing entry is kept.
     */
    public static void checkPrinterAdded(LMBAbstractTicketPrinter printer){
        if(!printers.containsKey(printer.getUuid())) {
            printers.put(printer.getUuid(), printer);
        }
    }

    /**
     * Returns a separate copy of the paired list. As a side effect, that call rebuilds the cache.
     */
    public static List<LMBAbstractTicketPrinter> getUsablePrinterDevices() {
        List<LMBAbstractTicketPrinter> paired = getPairedPrinterDevices();
        List<LMBAbstractTicketPrinter> tmp = new ArrayList<>();
        for (LMBAbstractTicketPrinter printer : paired){
            tmp.add(printer);
        }
        return tmp;
    }

    /**
     * The favourite goes first, followed by the paired printers that have a different UUID, in
     * paired-list order. For paired A, B, C with favourite B, the result is B, A, C. The favourite
     * is added even when it is not in the paired list.
     */
    public static List<LMBAbstractTicketPrinter> getPrintersFavoriFirst() {
        List<LMBAbstractTicketPrinter> res = new ArrayList<>();
        List<LMBAbstractTicketPrinter> paired = getPairedPrinterDevices();
        LMBAbstractTicketPrinter favori = getFavoriPrinter();
        if(favori != null){
            res.add(favori);
            for(LMBAbstractTicketPrinter printer : paired){
                if(!printer.getUUID().equals(favori.getUUID())){
                    res.add(printer);
                }
            }
        }else{
            res = new ArrayList<>(paired);
        }
        return res;
    }
    /**
     * Loads every PrinterModel, keeps the non-null printer instances and then replaces the cache
     * with only those. Printers cached under other UUIDs are dropped. When two models share a UUID
     * the later one wins. The list comes back in the HashMap's iteration order, not in database
     * order.
     */
    public static List<LMBAbstractTicketPrinter> getPairedPrinterDevices() {
        List<LMBAbstractTicketPrinter> tmp = new ArrayList<>();
        List<PrinterModel> printerModels = UIFront.getListOf(PrinterModel.class);
        for(PrinterModel printerModel : printerModels){
            LMBAbstractTicketPrinter tmpDevice = printerModel.get();
            if(tmpDevice != null) {
                tmp.add(tmpDevice);
            }
        }

        printers = new HashMap<>();
        for (LMBAbstractTicketPrinter printer : tmp){
            printers.put(printer.getUuid(), printer);
        }

        return new ArrayList<>(printers.values());
    }

    public static boolean isAlreadyAdded(LMBAbstractTicketPrinter printer){
        return isAlreadyAddedByAddress(printer.getAddress());
    }

    /**
     * A null or blank address returns false without a query. Otherwise the method counts
     * peripheriques_imprimantes rows whose adresse matches exactly.
     */
    public static boolean isAlreadyAddedByAddress(String address){
        if(StringUtils.isBlank(address)) return false;
        return QueryExecutor.getCountOf("peripheriques_imprimantes", "adresse = '" + StringUtils.replace(address, "'", "''") + "'") != 0;
    }

    /**
     * Rebuilds the cache through getPairedPrinterDevices, then returns the first printer whose
     * address is equal, or null.
     */
    public static LMBAbstractTicketPrinter getByAddress(String address){
        if(address == null) return null;
        List<LMBAbstractTicketPrinter> list = getPairedPrinterDevices();
        for(LMBAbstractTicketPrinter p : list){
            if(address.equals(p.getAddress())){
                return p;
            }
        }
        return null;
    }

    /**
     * Checks the cache only, with no database fallback.
     */
    public static boolean contains(String uuid) {
        return printers.containsKey(uuid);
    }

    /**
     * Matches by connection type and address through isSameAs, not by UUID or object identity.
     */
    public static boolean contains(List<LMBAbstractTicketPrinter> list, LMBAbstractTicketPrinter printer) {
        for (LMBAbstractTicketPrinter p : list){
            if(p.isSameAs(printer.getTypeConnexion(), printer.getAddress())){
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the favourite from the setting when none is cached or the cached one is no longer
     * favourite. The result is null when the setting is empty or no printer matches it.
     */
    public static LMBAbstractTicketPrinter getFavoriPrinter() {
        if(favoriPrinter == null || !favoriPrinter.isFavori()){
            favoriPrinter = get(RoverCashVariableInstance.FAVORIS_PRINTER.get());
        }
        return favoriPrinter;
    }

    /**
     * Sets the cached favourite and the stored setting together; passing null clears the setting
     * to an empty string.
     */
    public static void refreshFavori(LMBAbstractTicketPrinter printer){
        favoriPrinter = printer;
        if(printer == null){
            RoverCashVariableInstance.FAVORIS_PRINTER.set("");
        }else{
            RoverCashVariableInstance.FAVORIS_PRINTER.set(printer.getUuid());
        }
    }

    public static void deletePrinter(String uuidLM){
        PrinterModel printerModel = UIFront.get(PrinterModel.class, "uuid_lm = '" + StringUtils.replace(uuidLM, "'", "''") + "'");
        deletePrinter(printerModel);
    }

    /**
     * Writes archive_periph 0 on the model before the shared removal. archivePrinter writes 1
     * instead.
     */
    public static void deletePrinter(PrinterModel printerModel) {
        if(printerModel == null) return;
        printerModel.setData("archive_periph", 0);
        removePrinter(printerModel);
    }

    public static void archivePrinter(String uuidLM){
        PrinterModel printerModel = UIFront.get(PrinterModel.class, "uuid_lm = '" + StringUtils.replace(uuidLM, "'", "''") + "'");
        archivePrinter(printerModel);
    }

    public static void archivePrinter(PrinterModel printerModel) {
        if(printerModel == null) return;
        printerModel.setData("archive_periph", 1);
        removePrinter(printerModel);
    }

    /**
     * Steps run in this order: drop the cache entry, clear the favourite setting and field if this
     * printer was the favourite, delete the model, then broadcast DELETE.
     */
    private static void removePrinter(PrinterModel printerModel) {
        printers.remove(printerModel.getLmUuid());
        if(favoriPrinter != null && favoriPrinter.getUuid().equals(printerModel.getLmUuid())){
            RoverCashVariableInstance.FAVORIS_PRINTER.set("");
            favoriPrinter = null;
        }
        QueryExecutor.delete(printerModel);
        printerModel.send(LMBEvent.Type.DELETE);
    }

    /**
     * Callbacks for a printer device search. Only getParams must be supplied; the other hooks do
     * nothing by default.
     */
    public static abstract class DeviceSearchListener{

        public void onPreExecute(){}
        public abstract Object getParams();
        public void onDeviceFound(final PrinterToAdd printerToAdd){}
        public void onFinish(){}


    }
}
