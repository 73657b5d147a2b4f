/*
 * Base class for label printer drivers that keeps the driver's fields in step with an
 * EtiquettePrinterModel and runs a print job under a timeout. Either constructor fills the fields,
 * from arguments or from a stored model, then calls init and connect, so subclass overrides run
 * before the subclass constructor body. print checks the address, wraps launchPrinting with the
 * beforePrint and afterPrint hooks, and reports through the callback: onDone when the wrapper
 * reader ends, onTimedOut if the timer fires. save copies the fields back into the model, stores
 * it and, when asked, stamps and sends an update event.
 */
package fr.zalritia.core.etiquettePrinter;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.tpe.PaymentDevice;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public abstract class LMBAbstractEtiquettePrinter extends LMBAbstractPrinter {
    protected EtiquettePrinterModel etiquettePrinterModel;
    protected LMBPrintingCallback callback;
    /**
     * Given only through the model-based constructor; the other constructor leaves it null, and
     * this class never calls it.
     */
    protected ConnexionListener connexionListener;

    /**
     * Last-update stamp; empty until setPrinterModel loads it or save(true) sets it.
     */
    private String dateLastMaj = "";
    private String sourceLastMaj = "";
    private String idUserLastMaj = "";

    protected EtiquettePrinterModel.CONNEXION_TYPE typeConnexion;
    private EtiquettePrinterModel.BRAND marque;
    private boolean statutAppairage;

    public interface ConnexionListener {
        void onSuccess();
        void onFailed(String message);
    }

    /**
     * Called from both constructors after init, so an implementation runs before any subclass
     * field initializers and constructor body.
     */
    public abstract void connect();

    protected void beforePrint(){}
    protected void afterPrint(){}

    /**
     * Used for a newly found printer: marks it paired, creates an empty model and copies the
     * fields into it before connecting. The address copied is the inherited field, which this
     * constructor does not set.
     */
    public LMBAbstractEtiquettePrinter(EtiquettePrinterModel.CONNEXION_TYPE typeConnexion, EtiquettePrinterModel.BRAND marque, String deviceName, String model) {
        this.typeConnexion = typeConnexion;
        this.marque = marque;
        this.deviceName = deviceName;
        this.model = model;
        statutAppairage = true;
        etiquettePrinterModel = new EtiquettePrinterModel();
        setDataToEtiquettePrinterModel();
        init();
        connect();
    }

    /**
     * Loads the fields from a stored model first, so they are filled before init and connect run.
     */
    public LMBAbstractEtiquettePrinter(EtiquettePrinterModel etiquettePrinterModel, ConnexionListener connexionListener) {
        setPrinterModel(etiquettePrinterModel);
        this.connexionListener = connexionListener;
        init();
        connect();
    }

    /**
     * Pushes every field into the model's data: brand and connection type by enum name, favourite
     * and pairing as 1 or 0; a null brand or type leaves those keys untouched.
     */
    private void setDataToEtiquettePrinterModel(){
        etiquettePrinterModel.setData(EtiquettePrinterModel.FAVORIS, isFavori() ? 1 : 0);
        etiquettePrinterModel.setData(EtiquettePrinterModel.LIB_IMPRIMANTE, deviceName);
        etiquettePrinterModel.setData(EtiquettePrinterModel.MODELE_IMPRIMANTE, model);
        etiquettePrinterModel.setData(EtiquettePrinterModel.ADRESSE, address);
        if(marque != null) etiquettePrinterModel.setData(EtiquettePrinterModel.MARQUE_IMPRIMANTE, marque.name());
        if(typeConnexion != null) etiquettePrinterModel.setData(EtiquettePrinterModel.TYPE_CONNEXION, typeConnexion.name());
        etiquettePrinterModel.setData(EtiquettePrinterModel.STATUT_APPAIRAGE, statutAppairage ? 1 : 0);
        etiquettePrinterModel.setData(EtiquettePrinterModel.DATE_LAST_MAJ, dateLastMaj);
        etiquettePrinterModel.setData(EtiquettePrinterModel.SOURCE_LAST_MAJ, sourceLastMaj);
        etiquettePrinterModel.setData(EtiquettePrinterModel.ID_USER_LAST_MAJ, idUserLastMaj);
    }

    /**
     * Reverse of setDataToEtiquettePrinterModel. getConnexionType throws unless the stored type is
     * an exact constant name, and pairing is true only for the value 1.
     */
    public void setPrinterModel(EtiquettePrinterModel etiquettePrinterModel) {
        this.etiquettePrinterModel = etiquettePrinterModel;
        uuid = etiquettePrinterModel.getLmUuid();
        typeConnexion = etiquettePrinterModel.getConnexionType();
        marque = etiquettePrinterModel.getBrand();
        deviceName = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.LIB_IMPRIMANTE);
        model = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.MODELE_IMPRIMANTE);
        address = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.ADRESSE);
        statutAppairage = etiquettePrinterModel.getDataAsInt(EtiquettePrinterModel.STATUT_APPAIRAGE) == 1;
        dateLastMaj = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.DATE_LAST_MAJ);
        sourceLastMaj = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.SOURCE_LAST_MAJ);
        idUserLastMaj = etiquettePrinterModel.getDataAsString(EtiquettePrinterModel.ID_USER_LAST_MAJ);

    }

    /**
     * Keeps field and model data in step; nothing is stored until save runs.
     */
    public void setAddress(String address) {
        this.address = address;
        etiquettePrinterModel.setData(EtiquettePrinterModel.ADRESSE, address);
    }

    @Override
    public void print(LMBWrapperQueue wrapperQueue, LMBPrintingCallback callback) {
        logInfo("print", "");
        this.callback = callback;
        // With a blank address (no device found) nothing is printed and the failure is reported.
        if (StringUtils.isNotBlank(address)) {
            logInfo("print", "connection");
            this.beforePrint();
            launchPrinting(wrapperQueue, callback);
            this.afterPrint();
        } else if (callback != null) {
            callback.onFailed("Imprimante introuvable");
        }
    }

    private void launchPrinting(LMBWrapperQueue wrapperQueue, LMBPrintingCallback callback) {
        logInfo("launchPrinting", "");
        // Allowed time per wrapper, in milliseconds.
        int timeOut = 5000;
        // Delay in ms is queue size × 5000. For example, 2 wrappers give 10 000 ms.
        int delay = wrapperQueue.getQueue().size() * timeOut;
        // Held in the inherited timer field so both the timer task and the end-of-read callback
        // can cancel it; a new print replaces the reference.
        timer = new Timer();
        // An empty queue gives a delay of 0, so onTimedOut fires almost at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logDebug("launchPrinting", "onEndTimer");
                if (callback != null) {
                    callback.onTimedOut();
                }
                if (timer != null)
                    timer.cancel();
            }
        }, delay);
        Log_Dev.printers.i(this.getClass(), "launchPrinting.timer<init>", "Time Out : " + timeOut + "\nQueue size : " + wrapperQueue.getQueue().size() + " delay total " + delay);
        // The object is created for its constructor's effect and not kept; it records connection
        // type name, device name and order count.
        new Log_Kpi.KpiPrint(typeConnexion.name(), deviceName, wrapperQueue.getNbOrdres());
        // Decodes the queue into the subclass's reader; when reading ends, the debug log gets the
        // queue as JSON, the timer is cancelled and onDone is called.
        JsonWrapperReader.decodeWrapper(wrapperQueue, getPrinterReader(), false, new JsonWrapperReader.OnReadEnded() {
            @Override
            public void onTheEnd() {
                if (Log_Dev.printers.d()) {
                    JSONArray jsonArray = wrapperQueue.toJSONArray();
                    Log_Dev.printers.d(LMBAbstractEtiquettePrinter.this.getClass(), "print", jsonArray.toString());
                }
                if (timer != null)
                    timer.cancel();
                callback.onDone();
            }
        });
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getIdentificationValue() {
        // No identification value exists for label printers.
        return null;
    }

    /**
     * Same rule as the model's isFavori, applied to this driver's uuid field.
     */
    @Override
    public boolean isFavori() {
        if (StringUtils.isBlank(uuid)) {
            return false;
        }
        return RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.get().matches(uuid);
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    public void saveDevice() {
        save(true);
    }

    @Override
    public String toString() {
        return getName();
    }


    /**
     * With createMaj the stamp gets the current date in French format, source "RC" and the current
     * vendor id before the copy, and an UPDATE event follows the save. save(false) stores the
     * fields with the old stamp and sends nothing.
     */
    public void save(boolean createMaj) {
        if(createMaj){
            dateLastMaj = LMBDateFormatters.getFrenchDateAndTimeFormatter(true).format(new Date());
            sourceLastMaj = "RC";
            idUserLastMaj = VendeurHolder.getInstance().getCurrentID();
        }

        setDataToEtiquettePrinterModel();
        etiquettePrinterModel.save();

        if(createMaj) {
            etiquettePrinterModel.send(LMBEvent.Type.UPDATE);
        }
    }

    /**
     * Writes this driver's uuid to the favourite variable; the FAVORIS value in the model changes
     * only on the next save.
     */
    public void setFavoris() {
        RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.set(uuid);
    }

    @Override
    public PaymentDevice.StatutConnexion getStatutConnexion() {
        return etiquettePrinterModel.getStatutConnexion();
    }
}
