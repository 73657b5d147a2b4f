/*
 * Provides the shared base for receipt printers: it mirrors a PrinterModel row into fields and
 * back, wraps a brand-specific service obtained from executeGetService, and routes printing,
 * drawer, cheque and pairing requests through that service. Most operations first go through
 * connect, which runs the brand's device search when the printer is not matched and otherwise
 * opens the service on a new thread, then continue inside callbacks. Printing sends large queues
 * in packs of 30 under a timeout watchdog kept in the inherited timer field, which the 15-second
 * pairing watchdog also uses. Settings flow into fields through setPrinterModel and back into the
 * model through setDataToPrinterModel whenever save runs.
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.PrinterAction;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.hp.LMBHPTicketPrinter;
import fr.zalritia.core.printer.pax.printer.LMBPAXTicketPrinter;
import fr.zalritia.core.printer.printerServices.DummyPrinterService;
import fr.zalritia.core.printer.printerServices.LMBConnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.bixolon.LMBBixolonTicketPrinter;
import fr.zalritia.core.printer.printers.mirivo.LMBMirivoTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTicketPrinter;
import fr.zalritia.core.printer.starPrinter.LMBStarUtils;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.LMBStringWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for one configured ticket printer; T is the concrete service type returned by
 * executeGetService, and getService falls back to DummyPrinterService when obtaining it fails, so
 * callers always get a service object.
 */
public abstract class LMBAbstractTicketPrinter<T extends LMBPrinterService> extends LMBAbstractPrinter implements WithIdentification {

    public static final Long ZONE_ALL = 0L;
    protected PrinterDisplayParams displayParams;
    protected PrinterModel printerModel;
    protected PrintingParams printingParams;
    protected SDKParams sdkParams;
    protected boolean afficheur = false;
    /**
     * Ids of the preparation zones served by this printer; setZones and setPrinterModel replace
     * the list object itself rather than copying it, and setDataToPrinterModel writes it out as a
     * JSON array under "preparations_zones".
     */
    private List<Long> preparationZones = new ArrayList<>();
    private boolean liasse;
    /**
     * The three last-update fields start empty, are loaded from the model by setPrinterModel, and
     * are restamped only by save(true); setDataToPrinterModel writes them back on every save.
     */
    private String dateLastMaj = "";
    private String sourceLastMaj = "";
    private String idUserLastMaj = "";
    private BarCodeListener currentBarcodeListener;
    protected boolean statutActif = true;
    public List<PrinterAction> queue = new ArrayList<>();
    protected CONNEXION_TYPE typeConnexion;
    private DEVICE_MARQUE marque;

    private boolean tiroirCaisse;
    private boolean lectureCheque;
    private boolean impressionCheque;

    private boolean local;

    /**
     * Builds a printer from scratch: fields are filled from the arguments, a new empty
     * PrinterModel is created, and the fields are pushed into it so the model holds a complete row
     * before init runs.
     */
    public LMBAbstractTicketPrinter(CONNEXION_TYPE typeConnexion, DEVICE_MARQUE marque, String deviceName) {
        super();
        this.typeConnexion = typeConnexion;
        this.marque = marque;

        this.deviceName = deviceName;
        this.model = deviceName;

        this.tiroirCaisse = false;
        this.lectureCheque = false;
        this.impressionCheque = false;
        this.printingParams = new PrintingParams();
        statutAppairage = true;

        // firstInit runs before printerModel is assigned in both constructors, so an override must
        // not read the model or anything that depends on it, such as getDisplayParams or getUuid.
        firstInit();

        printerModel = new PrinterModel();
        // The model must exist before this call, since setDataToPrinterModel writes every field
        // into it; sdkParams is still null on this path, so no "sdk_params" key is written yet.
        setDataToPrinterModel();
        init();
    }

    /**
     * Builds a printer from an existing PrinterModel row; every other field, including the
     * connection type, comes from setPrinterModel.
     */
    public LMBAbstractTicketPrinter(DEVICE_MARQUE marque, PrinterModel model) {
        super();
        this.marque = marque;

        firstInit();

        setPrinterModel(model);
        init();
    }

    /**
     * Copies the model's stored columns into fields; each key read here must match the key written
     * by setDataToPrinterModel, otherwise a save followed by a reload would lose that setting.
     */
    public void setPrinterModel(PrinterModel printerModel) {
        this.printerModel = printerModel;
        this.uuid = printerModel.getLmUuid();
        this.typeConnexion = printerModel.getConnexionType();
        this.deviceName = printerModel.getDataAsString("lib_imprimante");
        this.model = printerModel.getDataAsString("modele_imprimante");
        this.address = printerModel.getDataAsString("adresse");
        // Flags are stored as integers, and only the value 1 gives true; 0 or any other stored
        // value reads as false.
        this.tiroirCaisse = printerModel.getDataAsInt("tiroir_caisse_actif") == 1;
        this.liasse = printerModel.getDataAsInt("gestion_liasse") == 1;
        this.afficheur = printerModel.getDataAsInt("afficheur_actif") == 1;
        this.lectureCheque = printerModel.getDataAsInt("cheque_lecture") == 1;
        this.impressionCheque = printerModel.getDataAsInt("cheque_impression") == 1;
        this.statutAppairage = printerModel.getDataAsInt("statut_appairage") == 1;
        // sdkParams comes from the overridable init hook, which returns null in this base class,
        // so it stays null unless a subclass parses the JSON.
        this.sdkParams = init(GetterUtil.getJson(printerModel.getData("sdk_params")));
        this.printingParams = new PrintingParams(GetterUtil.getJson(printerModel.getData("printing_params")));
        this.preparationZones = printerModel.getPreparationZones();
        this.dateLastMaj = printerModel.getDataAsString("date_last_maj");
        this.sourceLastMaj = printerModel.getDataAsString("source_last_maj");
        this.idUserLastMaj = printerModel.getDataAsString("id_user_last_maj");
        Log_Dev.afficheur.i(getClass(),"setPrinterModel", "Afficheur : " + afficheur);
    }

    /**
     * Hook that turns the stored "sdk_params" JSON into brand-specific parameters; the base
     * version ignores its input, and a null result means setDataToPrinterModel skips the sdk keys.
     */
    public SDKParams init(JSONObject sdkJSON) {
        return null;
    }

    /**
     * Lazily builds the display parameters from the model's "display_params" JSON, using the
     * subclass defaults from getDefautParams; the object is cached until updateParams clears it.
     */
    protected PrinterDisplayParams getDisplayParams() {
        if (displayParams == null) {
            displayParams = new PrinterDisplayParams(GetterUtil.getJson(printerModel.getData("display_params")), getDefautParams());
        }
        return displayParams;
    }

    protected abstract PrinterDisplayParams.PrinterDefautParams getDefautParams();

    @Override
    public String getIdentificationValue() {
        // Both identification getters read the same value from the model, so getIdentification and
        // getIdentificationValue always agree.
        return printerModel.getDeviceIdentificationValue();
    }

    @Override
    public String getIdentification() {
        return printerModel.getDeviceIdentificationValue();
    }

    @Override
    public void setIdentification(DeviceIdentification identification) {
        printerModel.setIdentification(identification);
    }

    @Override
    public void setIdentificationType(DeviceIdentification.DeviceIdentificationType identificationType) {
        printerModel.setDeviceIdentificationType(identificationType);
    }

    @Override
    public DeviceIdentification.DeviceIdentificationType getIdentificationType() {
        return printerModel.getDeviceIdentificationType();
    }

    @Override
    public String getUuid() {
        // Refills a blank uuid from the model on each call until one is found; it stays blank when
        // the model has none either.
        if(StringUtils.isBlank(uuid)) {
            if(printerModel != null) {
                uuid = printerModel.getLmUuid();
            }
        }
        return uuid;
    }

    @Override
    public long getIdObject() {
        return printerModel.getKeyValue();
    }


    public PrinterModel getPrinterModel() {
        return this.printerModel;
    }

    public String getModelName() {
        return this.model;
    }

    /**
     * Drops the cached display parameters and reloads the "display_params" column for this uuid,
     * so the next getDisplayParams call rebuilds from the database value instead of the stale
     * cache.
     */
    public void updateParams() {
        displayParams = null;
        // sqlEscapeString quotes the uuid as a SQL string literal, so the value is compared as
        // text in the WHERE clause.
        JSONObject displayParam = GetterUtil.getJson(QueryExecutor.rawSelectValue("SELECT display_params FROM peripheriques_imprimantes WHERE uuid_lm = " + DatabaseUtils.sqlEscapeString(getUuid())));
        printerModel.setData("display_params", displayParam);
    }

    @Override
    public String getLabel() {
        return getDeviceName();
    }

    /**
     * Empty hook for subclasses; see the constructors for when it runs.
     */
    protected void firstInit() {}

    public void setModelName(String modelName) {
        this.model = modelName;
    }

    @Override
    public boolean isTiroirCaisse() {
        return tiroirCaisse;
    }

    public void setTiroirCaisse(boolean tiroirCaisse) {
        this.tiroirCaisse = tiroirCaisse;
    }

    public final boolean hasLiasse() {
        return liasse;
    }
    public final void setLiasse(boolean liasse){
        this.liasse = liasse;
    }

    @Override
    public boolean isLectureCheque() {
        return lectureCheque;
    }

    public void setLectureCheque(boolean lectureCheque) {
        this.lectureCheque = lectureCheque;
    }

    @Override
    public boolean isImpressionCheque() {
        return impressionCheque;
    }

    public void setImpressionCheque(boolean impressionCheque) {
        this.impressionCheque = impressionCheque;
    }

    @Override
    public String toString() {
        return getDeviceName();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Falls back to the type name plus address when no device name is set, for example a blank
     * name with type "Bluetooth" and address "00:11" gives "Bluetooth : 00:11".
     */
    public String getDisplayableName() {
        if (StringUtils.isBlank(deviceName)) {
            return getDisplayableTypeName() + " : " + this.getAddress();
        } else {
            return deviceName;
        }
    }

    /**
     * Lazily fills a blank address from the model; if it is still blank, a warning logs every
     * model field as JSON, and the blank or null address is returned as is.
     */
    public final String getAddress() {
        if(StringUtils.isBlank(this.address)){
            this.address = printerModel.getAddress();
        }
        if(StringUtils.isBlank(this.address)){
            Log_Dev.printers.w(getClass(), "getAdress", "Addresse non trouvé dans le printer modèle : " + FactoryUtils.mapToJSON(printerModel.getAllDatas()).toString());
        }
        return this.address;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public abstract String getDisplayableTypeName();

    public boolean isDeletable() {
        // Returns true when the active profile is not the LMB one; with the LMB profile it returns
        // true only if one of the two DebugHolder checks passes.
        return !ProfileHolder.isActiveProfileLMB() || DebugHolder.AF.isMyTablette() || DebugHolder.GT.isMyTablette();
    }

    public CONNEXION_TYPE getTypeConnexion() {
        return typeConnexion;
    }

    public void setTypeConnexion(CONNEXION_TYPE connexion_type) {
        typeConnexion = connexion_type;
    }

    public DEVICE_MARQUE getMarque() {
        return marque;
    }

    public boolean isBluetooth() {
        return getTypeConnexion() == CONNEXION_TYPE.BT;
    }

    public boolean isUSB() {
        return getTypeConnexion() == CONNEXION_TYPE.USB;
    }

    public boolean isNetwork() {
        return getTypeConnexion() == CONNEXION_TYPE.NETWORK;
    }

    /**
     * Base printers report no cheque feature; subclasses that drive cheque hardware override this.
     */
    public boolean hasFonctionnaliteCheque() {
        return false;
    }

    /**
     * Writes afficheur_actif straight to the table and then saves through saveDevice, which also
     * rewrites the flag from the field and sends an UPDATE event.
     */
    public void addDisplayer() {
        this.afficheur = true;
        QueryExecutor.rawQuery("UPDATE peripheriques_imprimantes SET afficheur_actif = 1 WHERE id_imprimante = " + printerModel.getKeyValue());
        saveDevice();
        Log_Dev.afficheur.i(getClass(),"addDisplayer", "Afficheur : " + afficheur);
    }

    /**
     * Mirror of addDisplayer that clears the flag; it is final, so subclasses cannot change how
     * removal is stored.
     */
    public final void removeDisplayer() {
        this.afficheur = false;
        QueryExecutor.rawQuery("UPDATE peripheriques_imprimantes SET afficheur_actif = 0 WHERE id_imprimante = " + printerModel.getKeyValue());
        saveDevice();
        Log_Dev.afficheur.i(getClass(),"removeDisplayer", "Afficheur : " + afficheur);
    }

    public final boolean haveDisplayer() {
        return afficheur;
    }

    @Override
    public boolean equals(Object o) {
        // Two printers are equal when they share a connection type and both addresses are
        // non-null; the other printer's address is then tested with String.matches, which treats
        // this printer's address as a regular expression pattern.
        if (o instanceof LMBAbstractTicketPrinter) {
            LMBAbstractTicketPrinter printer = (LMBAbstractTicketPrinter) o;
            return printer.getTypeConnexion() == typeConnexion && printer.getAddress() != null && getAddress() != null
                    && printer.getAddress().matches(getAddress());
        }
        return false;
    }

    public boolean isSameAs(CONNEXION_TYPE connType, String address) {
        // Compares the connection type by identity and the address with String.matches, using the
        // given address as the pattern; getAddress must be non-null here.
        return connType == typeConnexion && getAddress().matches(address);
    }

    /**
     * Default is to connect before any print; subclasses return false when their service can print
     * without an open connection, and print and printLiasse then skip connect.
     */
    protected boolean needConnectBeforePrint(){
        return true;
    }

    @Override
    public boolean isFavori() {
        if (StringUtils.isBlank(getUuid())) {
            return false;
        }
        // The stored favourite value is used as a regular expression pattern and the whole uuid
        // must match it; a blank uuid is never a favourite.
        return RoverCashVariableInstance.FAVORIS_PRINTER.get().matches(getUuid());

    }

    /**
     * With a null listener, the favourite is refreshed at once and no connection is tried;
     * otherwise a background thread connects first and the favourite is only refreshed once the
     * connection succeeds.
     */
    public void setFavori(final SetFavoriListener listener) {
        logInfo("setFavori", "");
        setUtilisable();
        if(listener == null) {
            LMBPrinterUtils.refreshFavori(this);
            return;
        }
        // The status is reset before connecting, so a stale CONNECTED value is not shown while the
        // attempt runs; connect sets the final status.
        printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
        Utils.ThreadUtils.createAndStart(getClass(), "setFavori", new Runnable() {
            @Override
            public void run() {
                connect(new LMBConnectionCallback() {
                    @Override
                    public void onConnected() {
                        logDebug("setFavori", "onConnected");
                        LMBPrinterUtils.refreshFavori(LMBAbstractTicketPrinter.this);
                        LMBDisplayerManager.restart();
                        listener.onSuccess();
                    }

                    @Override
                    public void onAlreadyConnected() {
                        onConnected();
                    }

                    @Override
                    public void onDisconnected(Exception e) {
                        logDebug("setFavori", "onDisconnected");
                        listener.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Ignores an id already in the list, so each zone appears once.
     */
    public void addZone(long idPrepaZone) {
        if (!preparationZones.contains(idPrepaZone)) {
            preparationZones.add(idPrepaZone);
        }
    }

    public void setZones(List<Long> idsPrepaZone) {
        this.preparationZones = idsPrepaZone;
    }

    public List<Long> getZonesIds() {
        return preparationZones;
    }

    public void removeZone(long idPrepaZone) {
        // With a primitive long argument, List<Long>.remove resolves to remove(Object) on the
        // boxed value, because remove(int) would need narrowing; the zone is removed by value, not
        // by index.
        preparationZones.remove(idPrepaZone);
    }

    /**
     * These display getters and setters all go through getDisplayParams, so a setter changes only
     * the cached object; the new value reaches the model when setDataToPrinterModel runs during
     * the next save.
     */
    public int getLineLenght() {
        return getDisplayParams().getLineLenght();
    }

    public int getMaxLogoHeight() {
        return getDisplayParams().getMaxLogoHeight();
    }

    public int getMaxLogoWidth() {
        // A stored width of 0 means no width was set, and 400 is returned in its place; any other
        // value, including negatives, is returned unchanged.
        return getDisplayParams().getMaxLogoWidth() == 0 ? 400 : getDisplayParams().getMaxLogoWidth();
    }

    public abstract int getBarcodeHeightStep();

    public abstract int getBarcodeWidthStep();

    public int getBarcodeHeight() {
        return getDisplayParams().getBarcodeHeight();
    }

    public int getBarcodeWidth() {
        return getDisplayParams().getBarcodeWidth();
    }

    public int getBottomSpace() {
        return getDisplayParams().getBottomSpace();
    }

    public int getTitleWidth() {
        return getDisplayParams().getTitleWidth();
    }

    public int getTitleTextSize() {
        return getDisplayParams().getTitleTextSize();
    }

    public boolean isStyleDisplayable() {
        return getDisplayParams().isStyleDisplayable();
    }

    public boolean isStyleDisplaybleNative() {
        return getDisplayParams().isStyleDisplayableNative();
    }

    public boolean isSymbolDisplayable() {
        return getDisplayParams().isSymbolDisplayable();
    }

    public boolean isSymbolDisplayableNative() {
        return getDisplayParams().isSymbolDisplayableNative();
    }

    public int getTimeOut() {
        return getDisplayParams().getTimeOut();
    }

    public void setLineLenght(int lineLenght) {
        getDisplayParams().setLineLenght(lineLenght);
    }

    public void setTitleTextSize(int titleTextSize) {
        getDisplayParams().setTitleTextSize(titleTextSize);
    }

    public void setTitleWidth(int titleWidth) {
        getDisplayParams().setTitleWidth(titleWidth);
    }

    public void setBarcodeHeight(int barcodeHeight) {
        getDisplayParams().setBarcodeHeight(barcodeHeight);
    }

    public void setBarcodeWidth(int barcodeWidth) {
        getDisplayParams().setBarcodeWidth(barcodeWidth);
    }

    public void setMaxLogoHeight(int maxLogoHeight) {
        getDisplayParams().setMaxLogoHeight(maxLogoHeight);
    }

    public void setMaxLogoWidth(int maxLogoWidth) {
        getDisplayParams().setMaxLogoWidth(maxLogoWidth);
    }

    public void setBottomSpace(int bottomSpace) {
        getDisplayParams().setBottomSpace(bottomSpace);
    }

    public void setTimeOut(int timeOut) {
        getDisplayParams().setTimeOut(timeOut);
    }

    public void setStyleDisplayable(boolean styleDisplayable) {
        getDisplayParams().setStyleDisplayable(styleDisplayable);
    }

    public void setSymbolDisplayable(boolean symbolDisplayable) {
        getDisplayParams().setSymbolDisplayable(symbolDisplayable);
    }


    /**
     * Persists the fields locally and, when sendToLMB is true, stamps the update metadata and
     * sends an UPDATE event; passing false only writes the local row.
     */
    public void save(boolean sendToLMB) {
        logInfo("save", "sendToLMB : " + sendToLMB);
        if (sendToLMB) {
            // The timestamp is formatted with the French date-and-time formatter, and the source
            // is fixed to "RC" for changes made from this app.
            dateLastMaj = LMBDateFormatters.getFrenchDateAndTimeFormatter(true).format(new Date());
            sourceLastMaj = "RC";
            VendeurHolder.getInstance();
            idUserLastMaj = VendeurHolder.getCurrentID();
        }

        setDataToPrinterModel();
        printerModel.save();

        // Emulator printers are saved locally but never sent; in debug logging mode the call stack
        // is logged so the origin of each sent update can be traced.
        if (sendToLMB && !(this instanceof LMBEmulatorTicketPrinter)) {
            if (Log_Dev.printers.d()) {
                Log_Dev.printers.d(getClass(), "save", dateLastMaj + " - " + idUserLastMaj + "\r\n" + fr.zalritia.core.utils.Utils.getLogStack());
            } else {
                Log_Dev.printers.i(getClass(), "save", dateLastMaj + " - " + idUserLastMaj);
            }
            printerModel.send(LMBEvent.Type.UPDATE);
        }
        // Called on every save, whether or not the update was sent.
        LMBPrinterUtils.checkPrinterAdded(this);
    }

    @Override
    public void saveDevice() {
        // Device saves always send the update, so each call here also restamps the last-update
        // fields.
        save(true);
    }

    /**
     * Reverse of setPrinterModel: writes every field into the model under the same keys; marque,
     * typeConnexion, printingParams and sdkParams are skipped when null, so their previous model
     * values stay in place.
     */
    private void setDataToPrinterModel() {
        printerModel.setData("favori", isFavori() ? 1 : 0);
        printerModel.setData("lib_imprimante", deviceName);
        printerModel.setData("modele_imprimante", this.model);
        printerModel.setData("adresse", this.address);
        printerModel.setData("tiroir_caisse_actif", tiroirCaisse ? 1 : 0);
        printerModel.setData("gestion_liasse", liasse?1:0);
        printerModel.setData("afficheur_actif", afficheur ? 1 : 0);
        printerModel.setData("cheque_lecture", lectureCheque ? 1 : 0);
        printerModel.setData("cheque_impression", impressionCheque ? 1 : 0);
        // getDisplayParams may build the cache from the model here, so this line also creates the
        // default display parameters the first time a printer is saved.
        printerModel.setData("display_params", getDisplayParams().toJson());
        if (marque != null) {
            printerModel.setData("marque_imprimante", marque.name());
        }
        if (typeConnexion != null) {
            printerModel.setData("type_connexion", typeConnexion.name());
        }
        if (printingParams != null) {
            printerModel.setData("printing_params", printingParams.toJson());
        }
        if (sdkParams != null) {
            printerModel.setData("sdk_params", sdkParams.toJSON());
            // The same SDK JSON is stored under two keys, so both columns hold identical content
            // after each save.
            printerModel.setData("config_setup_rc", sdkParams.toJSON());
        }

        // The zone ids are rebuilt into a fresh JSONArray each time, keeping the list's order and
        // any duplicates added through setZones.
        JSONArray preparations = new JSONArray();
        for (Long id : preparationZones) {
            preparations.put(id);
        }
        printerModel.setData("preparations_zones", preparations);

        printerModel.setData("statut_appairage", statutAppairage ? 1 : 0);
        printerModel.setData("date_last_maj", dateLastMaj);
        printerModel.setData("source_last_maj", sourceLastMaj);
        printerModel.setData("id_user_last_maj", idUserLastMaj);

    }


    //--------------------    Service accessors    --------------------- //

    private void cancelTimer() {
        // Cancels and clears whichever watchdog currently sits in the shared timer field, which
        // may be the pairing timer or the print timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reports the outcome only through the callback: when unmatched it runs the pairing search and
     * retries, when already connected it answers at once on the caller's thread, otherwise it
     * connects the service on a new thread.
     */
    protected void connect(final LMBConnectionCallback callback) {
        logInfo("connect", "");
        if (!isMatched()) {
            statutAppairage = false;
            // statutAppairage is cleared first so the onFinish handler can tell whether the search
            // found this printer; launchMatchProcess sets it back to true on a match.
            launchMatchProcess(CommonsCore.getContext(), new LMBPrinterUtils.DeviceSearchListener() {
                @Override
                public void onDeviceFound(PrinterToAdd printerToAdd) {
                    logDebug("connect", "launchMatchProcess.onDeviceFound");
                    printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                    // Retries connect after a successful match, which by then takes the connected
                    // or thread branch instead of searching again.
                    connect(callback);
                }

                @Override
                public Object getParams() {
                    return LMBAbstractTicketPrinter.this.model;
                }

                @Override
                public void onFinish() {
                    logDebug("connect", "launchMatchProcess.onFinish : " + statutAppairage);
                    // After a match the flag is already true, so a later onFinish does nothing;
                    // only a search that ends without a match reports disconnection.
                    if (!statutAppairage) {
                        printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        callback.onDisconnected();
                    }
                }
            });
            return;
        }
        // A printer that is already connected reports onConnected rather than onAlreadyConnected,
        // so callers do not need to handle both cases.
        if (isConnected()) {
            printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
            callback.onConnected();
            return;
        }

        // The service connection runs on a dedicated thread, so the callback may arrive off the
        // caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getService().connectService(LMBAbstractTicketPrinter.this, new LMBConnectionCallback() {
                    @Override
                    public void onConnected() {
                        logDebug("connect", "onConnected");
                        // Cancelling here also stops a pairing watchdog that may still be pending
                        // from an earlier search.
                        cancelTimer();
                        printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                        callback.onConnected();
                    }

                    @Override
                    public void onAlreadyConnected() {
                        onConnected();
                    }

                    @Override
                    public void onDisconnected(Exception e) {
                        if(fr.zalritia.core.utils.Utils.isUsingVPN()){
                            logDebug("connect", "onDisconnected because using VPN");
                        }
                        cancelTimer();
                        // A printer that is no longer matched gets NOT_TESTED rather than
                        // NOT_CONNECTED, which lets callers tell a pairing problem apart from a
                        // plain connection failure.
                        printerModel.setStatutConnexion(isMatched() ? PaymentDevice.StatutConnexion.NOT_CONNECTED : PaymentDevice.StatutConnexion.NOT_TESTED);
                        callback.onDisconnected(e);
                    }
                });
            }
        });
        thread.start();
    }


    public boolean isConnecting() {
        return getService().isServiceConnecting();
    }

    public boolean isDisconnect() {
        return getService().isServiceDisconnected();
    }

    /**
     * Both disconnection outcomes are ignored, so callers get no signal of success or failure.
     */
    public void disconnect() {
        getService().disconnectService(this, new LMBDisconnectionCallback() {
            @Override
            public void onDiconnectionFailed() {
            }

            @Override
            public void onDisconnected(Exception e) {
            }
        });
    }

    protected abstract T executeGetService();

    /**
     * Any exception or UnsatisfiedLinkError, as raised when a native library cannot be loaded,
     * yields a DummyPrinterService cast to T instead of a thrown error.
     */
    public final T getService() {
        try {
            return executeGetService();
        } catch (Exception | UnsatisfiedLinkError e) {
            return (T) new DummyPrinterService();
        }
    }

    /**
     * By default every printer accepts a cash drawer and none accepts liasse printing; subclasses
     * override these capability flags.
     */
    public boolean AcceptsDrawer() {
        return true;
    }

    public boolean AcceptsLiasse(){
        return false;
    }

    @Override
    public void openDrawer(LMBPrintingCallback callback) {
        getService().openDrawer(LMBAbstractTicketPrinter.this, callback);
    }

    /**
     * Both convenience overloads wrap their content into an LMBWrapperQueue and go through the
     * queue version, so connection and timeout handling are the same for all three.
     */
    public final void print(String stringPrint, LMBPrintingCallback callback) {
        print(new LMBStringWrapper(stringPrint), callback);
    }

    public final void print(LMBWrapper wrapper, LMBPrintingCallback callback) {
        print(new LMBWrapperQueue(wrapper), callback);
    }


    @Override
    public final void print(final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback) {
        logInfo("print", "");
        // The connect step is skipped when the printer is already connected or when the subclass
        // says no connection is needed before printing.
        if (!isConnected()&&needConnectBeforePrint()) {
            logInfo("print", "connection");
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("print", "onConnected");
                    launchPrinting(wrapperQueue, callback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("print", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    Context context = CommonsCore.getContext();
                    logDebug("print", "onDisconnected");
                    // The failure text says the printer could not connect when it is matched, and
                    // that it is not matched otherwise, as resolved from the app's string
                    // resources.
                    callback.onFailed(isMatched() ? context.getString(R.string.printer_cant_connect) : context.getString(R.string.printer_not_matched));
                }
            });
        } else {
            launchPrinting(wrapperQueue, callback);
        }
    }

    public final void printLiasse(LMBWrapper wrapper, final LMBPrintingCallback callback, CheckControlCallback checkControlCallback) {
        printLiasse(new LMBWrapperQueue(wrapper), callback, checkControlCallback);
    }

    public final void printLiasse(final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback, final CheckControlCallback checkControlCallback) {
        logInfo("printLiasse", "");
        // Wraps the caller's callback so that the queue's onSuccess runs with this printer before
        // onDone is forwarded; failures are passed through unchanged.
        LMBPrintingCallback printingCallback = new LMBPrintingCallback() {
            @Override
            public void onFailed(String messageError) {
                callback.onFailed(messageError);
            }

            @Override
            public void onDone() {
                wrapperQueue.onSuccess(LMBAbstractTicketPrinter.this);
                callback.onDone();
            }
        };
        if (!isConnected()&&needConnectBeforePrint()) {
            logInfo("printLiasse", "connection");
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("printLiasse", "onConnected");
                    launchPrintingLiasse(wrapperQueue, printingCallback, checkControlCallback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("printLiasse", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    Context context = CommonsCore.getContext();
                    logDebug("printLiasse", "onDisconnected");
                    // A connection failure goes straight to the caller's callback, bypassing the
                    // wrapper, so onSuccess is not called on the queue.
                    callback.onFailed(isMatched() ? context.getString(R.string.printer_cant_connect) : context.getString(R.string.printer_not_matched));
                }
            });
        } else {
            launchPrintingLiasse(wrapperQueue, printingCallback, checkControlCallback);
        }
    }

    /**
     * Starts a timeout watchdog, prints the queue in packs, and cancels the watchdog on the first
     * result; the KPI entry is closed only on success.
     */
    private void launchPrinting(final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback) {
        logInfo("launchPrinting", "");
        // setUtilisable returns false in this base class, so the extra save with an UPDATE event
        // happens only for subclasses that return true.
        if (setUtilisable()) {
            saveDevice();
        }
        // The timeout scales with the number of wrappers, taken before printByPacks removes any: a
        // 5-second timeout with 12 wrappers gives 5 * 1000 * 12 = 60000 ms.
        int delayTimer = getDisplayParams().getTimeOut() * 1000 * wrapperQueue.getQueue().size();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logDebug("launchPrinting", "onEndTimer");
                if (callback != null) {
                    // If the watchdog fires before printing ends, the caller gets onTimedOut, and
                    // printing is not stopped; a later onDone or onFailed may still reach the same
                    // callback.
                    callback.onTimedOut();
                }
                if (timer != null) {
                    timer.cancel();
                }
            }
        }, delayTimer);

        Log_Dev.printers.i(getClass(), "launchPrinting.timer<init>", "Time Out : " + getDisplayParams().getTimeOut() + "\nQueue size : " + wrapperQueue.getQueue().size() + " delay total " + delayTimer);

        // The KPI records the connection type, device name and number of orders, and measures the
        // time until a successful print.
        final Log_Kpi logKpi = new Log_Kpi.KpiPrint(getTypeConnexion().name(), deviceName, wrapperQueue.getNbOrdres());
        this.printByPacks(wrapperQueue, new LMBPrintingCallback() {
            @Override
            public void onFailed(String messageError) {
                logInfo("launchPrinting", "onFailed : " + messageError);
                cancelTimer();
                if (callback != null) {
                    callback.onFailed(messageError);
                }
            }

            @Override
            public void onDone() {
                logInfo("launchPrinting", "onDone");
                cancelTimer();
                logKpi.end();
                if (callback != null) {
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Sends the queue in packs of at most 30 wrappers and recurses after each pack; 75 wrappers go
     * out as 30, then 30, then the last 15, and only the final pack's result reaches the callback.
     */
    private void printByPacks(final LMBWrapperQueue bigQueue, final LMBPrintingCallback callback){
        final boolean endOfPrinting;
        LMBWrapperQueue newQueue;
        // Envoi par paquets de 30 ordres maximum
        if(bigQueue.getQueue().size() > 30){
            // remove(0) takes wrappers from the front of bigQueue, so bigQueue shrinks in place
            // and keeps the original order for the following packs.
            newQueue = new LMBWrapperQueue();
            for (int i = 0; i < 30; i++) {
                newQueue.queueWrapper(bigQueue.getQueue().remove(0));
            }
            endOfPrinting = false;
        }else{
            newQueue = bigQueue;
            endOfPrinting = true;
        }

        getService().print(LMBAbstractTicketPrinter.this, newQueue, new LMBPrintingCallback() {
            @Override
            public void onFailed(String messageError) {
                // A failure on an intermediate pack does not end the run: the next pack is sent,
                // and only the last pack decides between onFailed and onDone.
                if(endOfPrinting){
                    callback.onFailed(messageError);
                }else{
                    printByPacks(bigQueue, callback);
                }
            }

            @Override
            public void onDone() {
                if(endOfPrinting){
                    callback.onDone();
                }else{
                    printByPacks(bigQueue, callback);
                }
            }
        });

    }

    /**
     * Liasse printing goes to the service in a single call, with no pack splitting and no timeout
     * watchdog of its own.
     */
    private void launchPrintingLiasse(final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback, final CheckControlCallback checkControlCallback) {
        logInfo("launchPrintingLiasse", "");
        if (setUtilisable()) {
            saveDevice();
        }

        final Log_Kpi logKpi = new Log_Kpi.KpiPrint(getTypeConnexion().name(), deviceName, wrapperQueue.getNbOrdres());
        getService().printLiasse(LMBAbstractTicketPrinter.this, wrapperQueue, new LMBPrintingCallback() {
            @Override
            public void onFailed(String messageError) {
                logInfo("launchPrintingLiasse", "onFailed : " + messageError);
                // cancelTimer here only clears a watchdog left in the shared timer field by
                // another operation, since this method schedules none.
                cancelTimer();
                if (callback != null) {
                    callback.onFailed(messageError);
                }
            }

            @Override
            public void onDone() {
                logInfo("launchPrintingLiasse", "onDone");
                cancelTimer();
                logKpi.end();
                if (callback != null) {
                    callback.onDone();
                }
            }
        }, checkControlCallback);
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }


    //--------------------    Service Cheque    --------------------- //

    public final void connectionCheque(final LMBPrinterService.IConnectCheck listener, final CheckControlCallback checkControlCallback) {
        // Each cheque operation below follows the same pattern: connect if not connected, ignoring
        // needConnectBeforePrint, then call the matching service method; only the failure
        // reporting differs.
        logInfo("connectionCheque", "");
        if (!isConnected()) {
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("connectionCheque", "onConnected");
                    startConnectionCheque(listener, checkControlCallback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("connectionCheque", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    logDebug("connectionCheque", "onDisconnected");
                    // For the connection check, a failed connection is reported as onEnd(false).
                    listener.onEnd(false);
                }
            });
        } else {
            startConnectionCheque(listener, checkControlCallback);
        }
    }

    private final void startConnectionCheque(LMBPrinterService.IConnectCheck listener, CheckControlCallback checkControlCallback) {
        getService().simpleConnectCheck(listener, checkControlCallback);
    }


    /**
     * Reads a cheque through the service once connected; a failed connection is reported as a
     * Result carrying ERROR_CONNEXION rather than a boolean.
     */
    public final void lireCheque(final LMBPrinterService.IReadCheck listener, final CheckControlCallback checkControlCallback) {
        logInfo("lireCheque", "");
        if (!isConnected()) {
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("lireCheque", "onConnected");
                    startLireCheque(listener, checkControlCallback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("lireCheque", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    logDebug("lireCheque", "onDisconnected");
                    listener.onEnd(new Result(Error.ERROR_CONNEXION));
                }
            });
        } else {
            startLireCheque(listener, checkControlCallback);
        }
    }

    private final void startLireCheque(LMBPrinterService.IReadCheck listener, CheckControlCallback checkControlCallback) {
        getService().simpleReadCheck(listener, checkControlCallback);
    }


    /**
     * Forwards every cheque field unchanged to the service; formatting of the amount and dates is
     * left to the service and to the caller, who supplies dateFormated.
     */
    public final void imprimerCheque(final LMBPrinterService.IPrintCheck listener, final BigDecimal montant, final String societeName, final String dateFormated, final Date datePayement, final String infoSupp, final CheckControlCallback checkControlCallback) {
        logInfo("imprimerCheque", "");
        if (!isConnected()) {
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logInfo("imprimerCheque", "onConnected");
                    startImprimerCheque(listener, montant, societeName, dateFormated, datePayement, infoSupp, checkControlCallback);
                }

                @Override
                public void onAlreadyConnected() {
                    logInfo("imprimerCheque", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    logInfo("imprimerCheque", "onDisconnected");
                    // A failed connection before printing the cheque is reported as onEnd(false).
                    listener.onEnd(false);
                }
            });
        } else {
            startImprimerCheque(listener, montant, societeName, dateFormated, datePayement, infoSupp, checkControlCallback);
        }
    }

    private final void startImprimerCheque(LMBPrinterService.IPrintCheck listener, BigDecimal montant, String societeName, String dateFormated, Date datePayement, String infoSupp, CheckControlCallback checkControlCallback) {
        getService().simplePrintCheck(listener, montant, societeName, dateFormated, datePayement, infoSupp, checkControlCallback);
    }

    /**
     * Ejects the cheque after making sure the printer is connected; a failed connection gives
     * onEnd(false).
     */
    public final void ejecterCheque(final LMBPrinterService.IEjectCheck listener, final CheckControlCallback checkControlCallback) {
        logInfo("ejecterCheque", "");
        if (!isConnected()) {
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("ejecterCheque", "onConnected");
                    startEjecterCheque(listener, checkControlCallback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("ejecterCheque", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    logDebug("ejecterCheque", "onDisconnected");
                    listener.onEnd(false);
                }
            });
        } else {
            startEjecterCheque(listener, checkControlCallback);
        }
    }

    private final void startEjecterCheque(LMBPrinterService.IEjectCheck listener, CheckControlCallback checkControlCallback) {
        getService().simpleEjectCheck(listener, checkControlCallback);
    }

    /**
     * Closes the cheque session through the service; unlike the other cheque operations, a failed
     * connection invokes no callback at all.
     */
    public final void endCheque(final CheckControlCallback callback) {
        logInfo("endCheque", "");
        if (!isConnected()) {
            connect(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    logDebug("endCheque", "onConnected");
                    startEndCheque(callback);
                }

                @Override
                public void onAlreadyConnected() {
                    logDebug("endCheque", "onAlreadyConnected");
                    onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {

                }
            });
        } else {
            startEndCheque(callback);
        }
    }

    private final void startEndCheque(CheckControlCallback callback) {
        getService().simpleCloseCheck(callback);
    }

    /**
     * Holds the listener for barcode input; removeListener clears it.
     */
    public void setBarcodeListener(BarCodeListener barcodeListener) {
        this.currentBarcodeListener = barcodeListener;
    }

    public void removeListener() {
        this.currentBarcodeListener = null;
    }

    @Override
    public void readCheck(final CheckControlCallback checkControlCallback) {
        // readCheck and printCheck go straight to the service without checking or opening the
        // connection first.
        getService().readCheck(checkControlCallback);
    }

    @Override
    public void printCheck(BigDecimal total, CheckControlCallback checkControlCallback) {
        getService().printCheck(total, checkControlCallback);
    }
    /**
     * Connection kinds with an optional prefix string; EMULATOR and BUILTIN use the no-argument
     * constructor and keep the empty prefix.
     */
    public enum CONNEXION_TYPE {
        BT("BT:"),
        NETWORK("TCP:"),
        EMULATOR,
        BUILTIN,
        USB("USB:");
        public String prefix = "";

        CONNEXION_TYPE() {
        }

        CONNEXION_TYPE(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * Printer brands, each holding the helper that searches for its devices; BASIC has no helper,
     * so searching and stopping are no-ops for it.
     */
    public enum DEVICE_MARQUE {
        BASIC(null),
        STAR(new LMBStarUtils()),
        BIXOLON(new LMBBixolonTicketPrinter.BixolonPrinterUtils()),
        EPSON(new LMBEpsonTicketPrinter.EpsonPrinterUtils()),
        XPRINTER(new LMBXPrinterTicketPrinter.XPrinterUtils()),
        SEIKO(new LMBSeikoTicketPrinter.SeikoPrinterUtils()),
        SUNMI(new LMBSunmiTicketPrinter.SunmiPrinterUtils()),
        ADVANTECH(new LMBAdvantechTicketPrinter.AdvantechUtils()),
        EMULATOR(new LMBEmulatorTicketPrinter.EmulatorPrinterUtils()),
        MY_POS(new LMBMyPOSTicketPrinter.MyPOSPrinterUtils()),
        AEVI(new LMBAlbertTicketPrinter.AlbertPrinterUtils()),
        PAX(new LMBPAXTicketPrinter.PAXPrinterUtils()),
        HP(new LMBHPTicketPrinter.HPPrinterUtils()),
        MIRIVO(new LMBMirivoTicketPrinter.MirivoPrinterUtils()),
        AURES(new LMBAuresTicketPrinter.AuresPrinterUtils()),
        INGENICO(new LMBIngenicoPrinter.IngenicoPrinterUtils());

        private AbstractPrinterUtils utils;

        DEVICE_MARQUE(AbstractPrinterUtils abstractPrinterUtils) {
            utils = abstractPrinterUtils;
        }

        /**
         * Silently does nothing when the brand has no helper, so the listener gets no callback
         * from the search itself.
         */
        public void searchDevices(final Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener) {
            if(utils != null) {
                utils.searchDevices(context, deviceSearchListener);
            }
        }

        public void stopSearchDevices() {
            if(utils != null) {
                utils.stopSearchDevices();
            }
        }
    }

    /**
     * Base for brand-specific SDK settings; it serializes to an empty JSON object, and subclasses
     * override toJSON to store their own values.
     */
    public static class SDKParams {
        protected SDKParams() {
        }

        protected JSONObject toJSON() {
            return new JSONObject();
        }
    }


    /**
     * Printing settings placeholder: the JSON passed in is ignored and toJson always returns an
     * empty object.
     */
    protected static class PrintingParams {

        PrintingParams() {
        }

        PrintingParams(JSONObject params) {

        }

        JSONObject toJson() {
            return new JSONObject();
        }
    }

    /**
     * Brand discovery contract used by DEVICE_MARQUE: searchDevices reports devices through the
     * listener, and stopSearchDevices ends a running search.
     */
    public static abstract class AbstractPrinterUtils {
        public abstract void searchDevices(final Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener);

        public abstract void stopSearchDevices();
    }

    /**
     * Starts pairing on a background thread with no listener, so the result is only visible
     * through the saved model and the printer's fields.
     */
    public void launchMatchProcess() {
        Utils.ThreadUtils.createAndStart(this.getClass(), "launchMatchProcess", new Runnable() {
            @Override
            public void run() {
                launchMatchProcess(CommonsCore.getContext(), null);
            }
        });
    }

    /**
     * Runs the brand's device search under a 15-second watchdog and pairs this printer with the
     * first found device whose connection type, model and address pass the checks below; on a
     * match, the address and SDK settings are copied and saved.
     */
    public final void launchMatchProcess(final Context context, LMBPrinterUtils.DeviceSearchListener currentListener) {
        logInfo("launchMatchProcess", "");
        final LMBPrinterUtils.DeviceSearchListener deviceSearchListener = currentListener;
        // The watchdog is stored in the shared timer field, so a later cancelTimer from connect or
        // printing also cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logInfo("launchMatchProcess", "onEndTimer");
                cancelTimer();
                getMarque().stopSearchDevices();
                if (deviceSearchListener != null) {
                    deviceSearchListener.onFinish();
                }
            }
        }, 15000);


        // getParams returns this printer's model name, which the brand helper may use to narrow
        // the search.
        getMarque().searchDevices(context, new LMBPrinterUtils.DeviceSearchListener() {
            @Override
            public void onDeviceFound(final PrinterToAdd printerToAdd) {
                try {
                    printerToAdd.instanciatePrinter(context, new GetResponse<LMBAbstractTicketPrinter>() {
                        @Override
                        public void onResponse(LMBAbstractTicketPrinter printerFound) {

                            // Devices on another connection type are rejected first, without
                            // checking the model or address.
                            if (printerFound.typeConnexion != typeConnexion) {
                                Log_Dev.printers.i(LMBAbstractTicketPrinter.class, "launchMatchProcess.onDeviceFound", "Not matched : connexion " + printerFound.typeConnexion + " <> " + typeConnexion);
                                return;
                            }

                            String modelNameToSearch = printerFound.getModelName();
                            String modelToFound = getModelName();
                            // A found device with a blank model is always rejected; a blank own
                            // model accepts any model, otherwise names are compared
                            // case-insensitively, so "TM-m30" matches "tm-m30".
                            if (StringUtils.isBlank(modelNameToSearch)
                                    || (!StringUtils.isBlank(modelToFound) && !modelNameToSearch.toLowerCase().equals(modelToFound.toLowerCase()))) {
                                Log_Dev.printers.i(LMBAbstractTicketPrinter.class, "launchMatchProcess.onDeviceFound", "Not matched : model " + modelNameToSearch + " <> " + modelToFound);
                                return;
                            }

                            // For non-USB devices, the address must match exactly when this
                            // printer already has one; USB devices and printers with a blank
                            // address skip this check.
                            if (printerFound.getTypeConnexion() != CONNEXION_TYPE.USB && !StringUtils.isBlank(getAddress()) && !getAddress().equals(printerFound.getAddress())) {
                                Log_Dev.printers.i(LMBAbstractTicketPrinter.class, "launchMatchProcess.onDeviceFound", "Not matched : address USB " + printerFound.getAddress() + " <> " + getAddress());
                                return;
                            }

                            // The detailed log casts the model params to HashMap; if that fails,
                            // only the model name and address are logged.
                            try {
                                logInfo("launchMatchProcess", "onDeviceFound : " + FactoryUtils.mapToJSON((HashMap) printerFound.getPrinterModel().getParams()));
                            }catch (Exception e){
                                logInfo("launchMatchProcess", "onDeviceFound : " + printerFound.getModelName() + " - " + printerFound.getAddress());
                            }

                            // The watchdog and the search are stopped before the fields change, so
                            // no other device can be matched in the same run.
                            cancelTimer();
                            getMarque().stopSearchDevices();
                            LMBAbstractTicketPrinter.this.statutAppairage = true;
                            LMBAbstractTicketPrinter.this.address = printerFound.address;
                            LMBAbstractTicketPrinter.this.sdkParams = printerFound.sdkParams;
                            if (isFavori()) {
                                LMBPrinterUtils.refreshFavori(LMBAbstractTicketPrinter.this);
                            }
                            // save(true) persists the new address and pairing status and sends an
                            // UPDATE event before the caller's listener is told a device was
                            // found.
                            save(true);
                            if (deviceSearchListener != null) {
                                deviceSearchListener.onDeviceFound(printerToAdd);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Instantiation errors only print a stack trace; the search goes on and the
                    // listener is not told about that device.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                logDebug("launchMatchProcess", "onFinish");
                cancelTimer();
                if (deviceSearchListener != null) {
                    deviceSearchListener.onFinish();
                }
            }

            @Override
            public void onPreExecute() {
                if (deviceSearchListener != null) {
                    deviceSearchListener.onPreExecute();
                }
            }

            @Override
            public Object getParams() {
                return LMBAbstractTicketPrinter.this.model;
            }
        });
    }

    /**
     * Stops the brand search without cancelling the watchdog, so a pending timer can still fire
     * and call onFinish.
     */
    public void stopMatching() {
        logDebug("stopMatching", "");
        getMarque().stopSearchDevices();
    }

    /**
     * Callback that receives the connection status found by getStatutConnexion.
     */
    public interface StatutConnexionListener {
        void onEnd(PaymentDevice.StatutConnexion statut);
    }

    /**
     * Outcome of setFavori when a listener is given: success once connected, failure when the
     * connection fails.
     */
    public interface SetFavoriListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Records the status and saves only to the local row, without restamping or sending an update.
     */
    private void setStatutConnexionAndSave(PaymentDevice.StatutConnexion statutConnexion) {
        logDebug("setStatutConnexion", statutConnexion);
        printerModel.setStatutConnexion(statutConnexion);
        save(false);
    }

    /**
     * Resets the status, tries to connect on a background thread, and then reports whatever status
     * connect stored, so the listener learns the result whether the attempt succeeded or failed.
     */
    public void getStatutConnexion(final StatutConnexionListener listener) {
        printerModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
        Utils.ThreadUtils.createAndStart(getClass(), "getStatutConnexion", new Runnable() {
            @Override
            public void run() {
                connect(new LMBConnectionCallback() {
                    @Override
                    public void onConnected() {
                        listener.onEnd(getStatutConnexion());
                    }

                    @Override
                    public void onAlreadyConnected() {
                        onConnected();
                    }

                    @Override
                    public void onDisconnected(Exception e) {
                        // Failure is handled like success because connect has already set
                        // NOT_CONNECTED or NOT_TESTED on the model before calling back.
                        onConnected();
                    }
                });
            }
        });

    }

    /**
     * getName and getUUID delegate to the existing display-name and uuid logic, so both naming
     * paths give the same values.
     */
    @Override
    public String getName() {
        return getDisplayableName();
    }

    @Override
    public String getUUID() {
        return getUuid();
    }

    @Override
    public PaymentDevice.StatutConnexion getStatutConnexion() {
        return this.printerModel.getStatutConnexion();
    }

    /**
     * Outcome of a cheque operation: success with no error by default, failure when built from an
     * Error, with optional extra data for logs.
     */
    public static class Result {
        public boolean success;
        public Error error;
        public Object infoSupp;

        public Result() {
            this.success = true;
        }

        public Result(boolean b) {
            success = b;
        }

        public Result(Error error) {
            success = false;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public Result addInfoSupp(Object o) {
            this.infoSupp = o;
            return this;
        }

        /**
         * Returns an empty string on success or when no error is set; otherwise it returns the
         * localized text of the error.
         */
        public String getMessage(Context context) {
            String errorString = "";
            if (!success && error != null) {
                errorString = error.getMessage(context);
            }
            return errorString;
        }

        @Override
        public String toString() {
            // Gives SUCCESS, the error name, or ERROR when a failure has no error, with the extra
            // data in parentheses, for example "ERROR_CONNEXION (timeout)".
            String errorString;
            if (success) {
                errorString = "SUCCESS";
            } else {
                if (error == null) {
                    errorString = "ERROR";
                } else {
                    errorString = error.name();
                }
            }
            return errorString + (infoSupp != null ? " (" + infoSupp + ")" : "");
        }
    }

    /**
     * Printer error kinds, each bound to a string resource id that getMessage resolves with the
     * given context.
     */
    public enum Error {
        ERROR(R.string.error_print),
        ERROR_CONNEXION(R.string.printer_cant_connect),
        ERROR_PRINTER_NOT_COMPATIBLE(R.string.printer_incompat),
        ERROR_ADD_DATA(R.string.error_printer_add_data),
        ERROR_SEND_DATA(R.string.error_printer_send_data),
        ERROR_TIMEOUT_USER(R.string.error_printer_timeout_user),
        ERROR_TIMEOUT_PRINTER(R.string.error_printer_timeout_printer);

        public int stringID;

        Error(int id) {
            stringID = id;
        }

        public String getMessage(Context context) {
            return context.getString(stringID);
        }
    }
}
