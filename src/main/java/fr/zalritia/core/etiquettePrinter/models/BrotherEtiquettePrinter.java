/*
 * Drives a QL-820NWB label printer through the lmprinter SDK, over Bluetooth or Wi-Fi. connect()
 * only finds or probes the printer. For Bluetooth it takes the address of a paired device whose
 * name contains the model label; for the network it opens a channel on a background thread and
 * closes it again. In both cases it reports through connexionListener and the model's connection
 * status. A print job runs beforePrint, then printBitmap, then afterPrint: beforePrint opens a
 * channel and builds the settings into fields, printBitmap sends one image with them, and
 * afterPrint closes the channel. The text-layout PrinterReader methods do nothing.
 */
package fr.zalritia.core.etiquettePrinter.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Environment;

import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.OpenChannelError;
import com.brother.sdk.lmprinter.PrintError;
import com.brother.sdk.lmprinter.PrinterDriver;
import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.brother.sdk.lmprinter.PrinterModel;
import com.brother.sdk.lmprinter.setting.PrintImageSettings;
import com.brother.sdk.lmprinter.setting.QLPrintSettings;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BrotherEtiquettePrinter extends LMBAbstractEtiquettePrinter implements PrinterReader {
    /**
     * Each constant pairs a label, matched against Bluetooth device names, with an id and its
     * allowed connection types. The constant name itself is passed to PrinterModel.valueOf in
     * beforePrint, so it must equal an SDK PrinterModel name.
     */
    public enum Model {
        QL_820NWB("QL-820NWB", 0, Arrays.asList(EtiquettePrinterModel.CONNEXION_TYPE.BLUETOOTH, EtiquettePrinterModel.CONNEXION_TYPE.NETWORK));

        public String lib;
        public int id;
        public List<EtiquettePrinterModel.CONNEXION_TYPE> connexion_types;

        Model(String type, int id, List<EtiquettePrinterModel.CONNEXION_TYPE> connexion_type) {
            this.lib = type;
            this.id = id;
            this.connexion_types = connexion_type;
        }

        /**
         * Looks up by constant name, not by lib. Model.valueOf throws IllegalArgumentException for
         * a name such as "QL-820NWB" and NullPointerException for null.
         */
        public static List<EtiquettePrinterModel.CONNEXION_TYPE> getAllowedConnexionType(String modelStr){
            return Model.valueOf(modelStr).connexion_types;
        }
    }

    private PrinterDriver printerDriver;
    private QLPrintSettings printSettings;

    public BrotherEtiquettePrinter(EtiquettePrinterModel etiquettePrinterModel, ConnexionListener connexionListener) {
        super(etiquettePrinterModel, connexionListener);
    }

    @Override
    public PrinterReader getPrinterReader() {
        return this;
    }

    @Override
    public void connect() {
        switch (typeConnexion){
            case BLUETOOTH:{
                List<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
                if(devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        // Matching is by substring, so a device named "QL-820NWB1234" matches lib
                        // "QL-820NWB". Each matching device overwrites the address, so the last
                        // match wins and onSuccess runs once per match.
                        if (device.getName() != null && device.getName().contains(Model.valueOf(model).lib)) {
                            setAddress(device.getAddress());
                            if (connexionListener != null) {
                                etiquettePrinterModel.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                                connexionListener.onSuccess();
                            }
                        }
                    }
                    // Failure is judged only by the address being blank after the loop, not by
                    // whether any name matched.
                    if(StringUtils.isBlank(address)){
                        etiquettePrinterModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        if (connexionListener != null)
                            connexionListener.onFailed("Aucun appareil bluetooth trouvé correspondant au modèle " + model);
                    }
                } else {
                    if (connexionListener != null) {
                        etiquettePrinterModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        connexionListener.onFailed("Aucun appareil bluetooth n'est appareilé");
                    }
                }
            } break;
            case NETWORK:{
                // Opening a Wi-Fi channel blocks, so it runs on its own thread and connect()
                // returns before the listener is called. The channel only proves the printer is
                // reachable and is closed straight after success; printing opens its own channel
                // in beforePrint.
                Utils.ThreadUtils.createAndStart(getClass(), "connect", () -> {
                    PrinterDriverGenerateResult result = PrinterDriverGenerator.openChannel(Channel.newWifiChannel(address));
                    if (result.getError().getCode() != OpenChannelError.ErrorCode.NoError) {
                        etiquettePrinterModel.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        if (connexionListener != null)
                            connexionListener.onFailed("Erreur inconnue");
                    } else {
                        etiquettePrinterModel.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                        if (connexionListener != null)
                            connexionListener.onSuccess();

                        result.getDriver().closeChannel();
                    }
                });
            }  break;
        }

    }

    @Override
    protected void beforePrint() {
        // printerDriver is reset first, so a failed open leaves printBitmap without a driver from
        // an earlier job. A connection type other than BLUETOOTH or NETWORK returns with nothing
        // reported.
        Channel channel = null;
        printerDriver = null;
        switch  (typeConnexion){
            case BLUETOOTH: channel = Channel.newBluetoothChannel(address, BluetoothAdapter.getDefaultAdapter());break;
            case NETWORK: channel = Channel.newWifiChannel(address); break;
            default: return;
        }
        try {
            PrinterDriverGenerateResult driverGenerateResult = PrinterDriverGenerator.openChannel(channel);
            if (driverGenerateResult.getError().getCode() != OpenChannelError.ErrorCode.NoError) {
                logDebug("print", "onDisconnected");
                // On failure, printerDriver stays null. The failure is
                // reported with the SDK's recovery suggestion.
                callback.onFailed(driverGenerateResult.getError().getErrorRecoverySuggestion());
            } else {
                logDebug("print", "onConnected");
                printerDriver = driverGenerateResult.getDriver();
                // this.model must equal an SDK PrinterModel constant name such as "QL_820NWB", the
                // same string Model.valueOf expects.
                PrinterModel model = PrinterModel.valueOf(this.model);
                printSettings = new QLPrintSettings(model);
                // The settings are fixed: die-cut label size W62H29, a cut after each label and at
                // the end, portrait orientation, and the SDK's work files under external storage.
                printSettings.setLabelSize(QLPrintSettings.LabelSize.DieCutW62H29);
                printSettings.setAutoCut(true);
                printSettings.setCutAtEnd(true);
                printSettings.setWorkPath(Environment.getExternalStorageDirectory().toString());
                printSettings.setPrintOrientation(PrintImageSettings.Orientation.Portrait);

            }
        }catch (NullPointerException e){
            callback.onFailed(e.getMessage());
        }
    }

    @Override
    protected void afterPrint() {
        // Null when the open failed or never ran, so there is no channel to close.
        if(printerDriver != null)
            printerDriver.closeChannel();
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        // Relies on beforePrint having set printerDriver and printSettings; a failed open was already reported.
        if (printerDriver == null)
            return;
        // On success nothing is reported here, and the channel stays open until afterPrint closes
        // it.
        PrintError error = printerDriver.printImage(bitmap, printSettings);
        if (error.getCode() != PrintError.ErrorCode.NoError) {
            printerDriver.closeChannel();
            callback.onFailed(error.getErrorRecoverySuggestion());
        }
    }

    /**
     * The text, barcode, cut, alignment and jump operations are empty, because this printer only
     * receives bitmaps.
     */
    @Override
    public void printLine(String line, JsonWrapperReader.TextAlign alignementValue, List<JsonWrapper.TextStyle> styles) {
    }

    @Override
    public void addBarcode(String uuid) {
    }

    @Override
    public void addCut() {
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign alignmentValue) {

    }

    @Override
    public void jump(int line) {

    }

    /**
     * All size getters return 0, so callers that lay out text get no width, spacing or title size
     * from this reader.
     */
    @Override
    public int getLineLenght() {
        return 0;
    }

    @Override
    public int getBottomSpace() {
        return 0;
    }

    @Override
    public int getReaderTitleTextSize() {
        return 0;
    }

    @Override
    public int getReaderTitleWidth() {
        return 0;
    }
}
