/*
 * Drives a C3 payment terminal through the JC3 SDK for one payment device. It keeps the terminal
 * number, companion name and supported card list, writes the c3config file the SDK reads,
 * activates the companion over Bluetooth, USB or IP, and runs each terminal command on a worker
 * thread. Public execute and start methods build a Task or Operation. Operation.start activates
 * the companion, rewrites c3config, calls doOperation through the JC3Interface shared by all
 * instances, and turns the response into handler success or error with result extras and tickets.
 * A pre-read card response kept in the static lastCardAcquisition is consumed by the next
 * Transaction or cleared by an abort, and initC3Params must run before getC3 so the shared
 * interface receives current parameters.
 */
package fr.zalritia.tpe.ingenico;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.InputType;
import android.util.Pair;

import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3CmdeExt;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3RspnExt;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3CardTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.VasQRCodeWallets;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroid;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterfaceAndroid;
import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.ConfigMonetique;
import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes.PaymentOperation;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OnControleChequeResult;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.DelayedForceClose;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;
import fr.zalritia.tpe.utils.logging.Log_User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * device, companionName, usbDevice and pclUtils are used throughout without a declaration in this
 * class, so they come from Ingenico. The static fields below are shared by every IngenicoC3
 * instance, so several devices in one process share one SDK interface, one logger and one pending
 * card read.
 */
public class IngenicoC3 extends Ingenico {

    /**
     * Built lazily by getLogger and handed to the SDK, the config reader and the PCL interface;
     * once non-null it is never rebuilt.
     */
    private static Logger logger = null;
    /**
     * The single SDK interface for the process. getC3 creates it, needRelease replaces it when the
     * activated companion changes, and releaseResources(true) clears it after a successful release
     * so the next getC3 builds a new one.
     */
    private static JC3Interface c3Interface = null;
    /**
     * Holds a card response read by OperationPrelecture that has not been aborted yet.
     * executeCardAcquisition consumes it exactly once instead of asking the terminal to read a
     * card again; the abort paths and tryStopTransaction(abort) clear it so a later transaction
     * cannot reuse a stale read.
     */
    private static LastCardAcquisition lastCardAcquisition = null;

    /**
     * Kept trimmed; an empty value is allowed here, and getTpvNumber then falls back to the
     * TPV_NUMBER line of the c3config.
     */
    private String tpvNumber;
    /**
     * Rebuilt from scratch by initC3Params, which runs in every Operation constructor and in
     * Initialisation and AutoTest, so a change made to it by one operation (as in
     * OperationProsodieActivationCoffretCadeau.createC3Cmd) lasts only until the next operation is
     * built.
     */
    private JC3ApiParams c3params;
    /**
     * Trigrams of the card applications the last initialisation reported as OK; cleared and
     * refilled in Initialisation.onEndProcess and persisted by toJSON.
     */
    private List<String> supportedCards = new ArrayList<>();
    /**
     * Set by OperationPrelecture as soon as the read command has been sent, cleared when that
     * operation aborts the read itself; abortAfterCardAcquisition sends an abort only while it is
     * true.
     */
    private boolean needToAbort = false;

    private static final String SUPPORTED_CARDS = "supported_cards";
    private static final String TPV_NUMBER = "tpv_number";
    private static final String COMPANION_NAME = "companion_name";
    public static final String GENEROSITE_CLIENT = "generosite_client";
    public static final String GENEROSITE_CLIENT_MONTANT = "montant";
    public static final String GENEROSITE_CLIENT_OPERATEUR = "operateur";
    public static final String GENEROSITE_CLIENT_UUID_REGLEMENT = "uuid_reglement";
    public static final String MICRODON = "microdon";

    /**
     * Only in debug builds does the listener answer the prompt whose text contains both
     * "up_quickpass" and "non init" by itself instead of showing it to the user.
     */
    public static final boolean REMOVE_QUICKPASS = Utils.isDebug();
    public static final boolean TEST_COF = false;
    /**
     * Classpath resource used as the template that configureC3Config rewrites when the monetics
     * config has no stored c3config lines.
     */
    private static final String C3_CONFIG_FILE = "/ingenico/c3config";
    /**
     * Shared by createCUserData1 and createCUserData; each generated user data value takes the
     * current value and increments it by one, and it restarts at 1 with the process.
     */
    private static int COMPTEUR = 1;
    public static String N_TPV = "N° TPV";
    /**
     * Used only in debug builds to stamp the REPOS_2 line of the c3config with the current date
     * and minute.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE);

    protected IngenicoC3(IngenicoDevice ingenicoDevice) {
        super(ingenicoDevice);
    }

    /**
     * Loads the persisted device state at once so getTpvNumber, companionName and
     * getSupportedCards reflect the JSON from construction.
     */
    protected IngenicoC3(IngenicoDevice ingenicoDevice, JSONObject json) {
        super(ingenicoDevice);
        updateJSON(json);
    }

    /**
     * Reads the terminal number from "params" and the companion name and card list from
     * "config_setup_rc". A missing terminal number becomes "" and is trimmed, so the field is
     * never null after this call; a missing companion name becomes "".
     */
    @Override
    public void updateJSON(JSONObject json) {
        JSONObject paramsJSON = Utils.JSONUtils.getJSONObject(json, "params");
        tpvNumber = Utils.JSONUtils.getString(paramsJSON, TPV_NUMBER);
        if (tpvNumber == null) tpvNumber = "";
        tpvNumber = tpvNumber.trim();
        JSONObject configSetupRCJSON = Utils.JSONUtils.getJSONObject(json, "config_setup_rc");
        companionName = Utils.JSONUtils.getString(configSetupRCJSON, COMPANION_NAME, "");
        supportedCards = getSupportedCards(Utils.JSONUtils.getJSONArray(configSetupRCJSON, SUPPORTED_CARDS));
    }

    /**
     * Writes the same keys updateJSON reads. The terminal number goes through getTpvNumber, so
     * when the field is blank the value found in the c3config lines is persisted instead of an
     * empty string.
     */
    @Override
    public JSONObject toJSON(JSONObject json) {
        JSONObject jsonObject;
        jsonObject = Utils.JSONUtils.getJSONObject(json, "config_setup_rc");
        Utils.JSONUtils.put(jsonObject, SUPPORTED_CARDS, supportedCardsToJSON(supportedCards));
        Utils.JSONUtils.put(jsonObject, COMPANION_NAME, companionName);
        Utils.JSONUtils.put(json, "config_setup_rc", jsonObject);
        jsonObject = Utils.JSONUtils.getJSONObject(json, "params");
        Utils.JSONUtils.put(jsonObject, TPV_NUMBER, getTpvNumber().trim());
        Utils.JSONUtils.put(json, "params", jsonObject);
        return json;
    }

    /**
     * The argument must not be null because trim is called on it. The monetics config only
     * rewrites its stored c3config lines when it is in file mode; in field mode the number reaches
     * the file later through configureC3Config.
     */
    private void setTpvNumber(String tpvNumber) {
        this.tpvNumber = tpvNumber.trim();
        ConfigMonetiqueIngenicoC3 configMonetiqueIngenicoC3 = getConfigMonetique();
        configMonetiqueIngenicoC3.setTpvNumber(tpvNumber);
    }

    /**
     * Returns the field when it is not blank; otherwise asks the monetics config for its parsed
     * c3config values, which may read the c3config file from disk.
     */
    private String getTpvNumber() {
        String _tpvNumber = tpvNumber;
        if (!Utils.isBlank(_tpvNumber)){
            return _tpvNumber.trim();
        } else {
            HashMap<String, String> configSetupRcValues = getConfigMonetique().getC3ConfigInitValues();
            return getTpvNumber(configSetupRcValues).trim();
        }
    }

    /**
     * Same precedence as getTpvNumber() but with values already parsed by the caller, which lets
     * callers parse the c3config once for several lookups. Example: a blank field and a map
     * holding " 12345678" for TPV_NUMBER give "12345678"; with neither the result is "".
     */
    private String getTpvNumber(HashMap<String, String> configSetupRcValues) {
        String _tpvNumber = tpvNumber;
        if (!Utils.isBlank(_tpvNumber)){
            return _tpvNumber.trim();
        } else if (configSetupRcValues.containsKey(TPV_NUMBER)){
            return configSetupRcValues.get(TPV_NUMBER).trim();
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        return "C3";
    }

    /**
     * For a non-null device the result depends only on companionName: false when its lower-cased
     * form contains "imp" or "ismp", true otherwise, including when the name is null.
     */
    @Override
    public boolean needInitialisation() {
        return device == null &&  !device.isEthernet() || !(companionName != null && (companionName.toLowerCase().contains("imp") || companionName.toLowerCase().contains("ismp")));
    }

    @Override
    public boolean canStopTransaction() {
        return true;
    }

    /**
     * Each row value comes from the parsed c3config lines when the monetics config is in file mode
     * and from its axis fields otherwise; the "Terminal" row is added only for a USB device and
     * shows a placeholder text until a companion name is known.
     */
    @Override
    public List<Pair<String, String>> getInfosToDisplay() {
        ConfigMonetiqueIngenicoC3 configMonetique = getConfigMonetique();
        HashMap<String, String> configSetupRcValues = configMonetique.getC3ConfigInitValues();
        List<Pair<String, String>> result = new ArrayList<>();
        result.add(new Pair<>("Ip Axis", configMonetique.getAxisIp(configSetupRcValues)));
        result.add(new Pair<>("Port Axis", String.valueOf(configMonetique.getAxisPort(configSetupRcValues))));
        result.add(new Pair<>("Numéro TPE", getTpvNumber(configSetupRcValues)));
        if(device.isUSB()){
            result.add(new Pair<>("Terminal", Utils.isBlank(companionName)?"Pas encore activé":companionName));
        }
        return result;
    }

    /**
     * Axis server settings for C3 devices, kept in one of two modes: field mode with primary and
     * secondary IP and port, or file mode when c3config holds raw config lines. useConfigFile
     * selects the mode, and each getter and setter below branches on it, so the same config can be
     * read whichever way it was created.
     */
    public static class ConfigMonetiqueIngenicoC3 extends ConfigMonetique {

        public static final String PROTOCOLE = "INGENICO C3";

        public static final String C3CONFIG = "c3config";
        private static final String AXIS_IP = "axis_ip";
        private static final String AXIS_PORT = "axis_port";
        private static final String AXIS_IP_2 = "second_axis_ip";
        private static final String AXIS_PORT_2 = "second_axis_port";

        /**
         * The secondary IP and port (axisIP2, axisPort2) fall back to the primary values whenever
         * they are blank or not positive, in update and in setAxisIp.
         */
        private String axisIP = "";
        private int axisPort = 0;
        private String axisIP2 = "";
        private int axisPort2 = 0;
        private List<String> c3config = new ArrayList<>();

        public ConfigMonetiqueIngenicoC3() {
            super(PROTOCOLE);
        }

        /**
         * Ports missing from "params_config" become -1, and the secondary pair copies the primary
         * one when absent; for example a JSON with only axis_ip and axis_port 9710 yields
         * axisPort2 = 9710. A missing c3config array leaves the list empty, which means field
         * mode.
         */
        @Override
        public void update(JSONObject jsonObject) {
            super.update(jsonObject);
            jsonObject = Utils.JSONUtils.getJSONObject(jsonObject, "params_config");
            this.axisIP = Utils.JSONUtils.getString(jsonObject, AXIS_IP, "");
            this.axisIP2 = Utils.JSONUtils.getString(jsonObject, AXIS_IP_2, "");
            this.axisPort = Utils.JSONUtils.getInt(jsonObject, AXIS_PORT, -1);
            this.axisPort2 = Utils.JSONUtils.getInt(jsonObject, AXIS_PORT_2, -1);
            if(Utils.isBlank(axisIP2)){axisIP2 = axisIP;}
            if(axisPort2 <= 0){axisPort2 = axisPort;}
            this.c3config = getC3config(Utils.JSONUtils.getJSONArray(jsonObject, C3CONFIG));
        }

        /**
         * File mode means at least one stored config line; a null or empty list means field mode.
         */
        private boolean useConfigFile(){
            return c3config != null && !c3config.isEmpty();
        }

        private void setC3config(List<String> c3config) {
            this.c3config = c3config;
        }

        /**
         * In field mode nothing is stored here; configureC3Config writes the number into the
         * generated file.
         */
        public void setTpvNumber(String tpvNumber) {
            if(useConfigFile()){
                setTpvNumberInC3ConfigFile(tpvNumber, c3config);
            }
        }

        /**
         * Stored lines win; otherwise the c3config file on disk is read, so the result may differ
         * from what paramsToJSON persists.
         */
        public List<String> getC3config(){
            if(!c3config.isEmpty()){
                return c3config;
            } else {
                return getC3configFile();
            }
        }

        /**
         * Builds a new list on each call; the success flag of readC3ConfigList is not checked, so
         * the caller gets the list as the reader left it.
         */
        private List<String> getC3configFile(){
            List<String> result = new ArrayList<>();
            JC3ApiUtils.readC3ConfigList(getC3ConfigDir(), result, getLogger());
            return result;
        }

        /**
         * In field mode the values are stored in the fields. In file mode only lines starting with
         * "AXIS_COM=" are rewritten, so AXIS_COM2 lines keep their values and the fields are left
         * as they were. A null IP becomes "".
         */
        private void setAxisIp(String axisIP, int axisPort) {
            if(axisIP == null) axisIP = "";
            if(c3config.isEmpty()){
                this.axisIP = axisIP;
                this.axisPort = axisPort;
            } else {
                int size = c3config.size();
                for (int i = 0; i < size; i++) {
                    if (c3config.get(i).startsWith("AXIS_COM=")) {
                        c3config.set(i, "AXIS_COM=socket " + axisIP + " " + axisPort);
                    }
                }
            }
            if(Utils.isBlank(axisIP2)){axisIP2 = axisIP;}
            if(axisPort2 <= 0){axisPort2 = axisPort;}
        }

        /**
         * The map must come from getC3ConfigInitValues; in file mode a c3config without an
         * AXIS_COM line gives "".
         */
        private String getAxisIp(HashMap<String, String> configSetupRcValues) {
            if(c3config.isEmpty()) {
                return axisIP;
            } else {
                if(configSetupRcValues.containsKey(AXIS_IP)){
                    return configSetupRcValues.get(AXIS_IP);
                } else {
                    return "";
                }
            }
        }

        /**
         * In file mode the port text is parsed from the map; a missing key or a value that is not
         * an integer gives 0, which callers treat as not configured because they require a port
         * above zero.
         */
        private int getAxisPort(HashMap<String, String> configSetupRcValues) {
            if(c3config.isEmpty()) {
                return axisPort;
            } else {
                if(configSetupRcValues.containsKey(AXIS_PORT)){
                    try {
                        return Integer.parseInt(configSetupRcValues.get(AXIS_PORT));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        }

        /**
         * Parses the stored lines in file mode, otherwise the file on disk; an unreadable file
         * gives an empty map, so lookups on it fall back to defaults.
         */
        public HashMap<String, String> getC3ConfigInitValues(){
            if(!c3config.isEmpty()){
                return getC3ConfigInitValues(c3config);
            } else {
                List<String> list = new ArrayList<>();
                if(JC3ApiUtils.readC3ConfigList(getC3ConfigDir(), list, null)){
                    return getC3ConfigInitValues(list);
                } else {
                    return new HashMap<>();
                }
            }
        }

        /**
         * Fields are split on spaces for axis lines and on "=" for the terminal number. Example:
         * "AXIS_COM=socket host 9710" gives axis_ip "host" and axis_port "9710". A line with too
         * few parts throws inside its try and is skipped, and a later matching line overwrites an
         * earlier one.
         */
        public HashMap<String, String> getC3ConfigInitValues(List<String> c3configList){
            HashMap<String, String> result = new HashMap<>();
            for(String line : c3configList){
                // The AXIS_COM2 exclusion keeps the secondary line from overwriting the primary
                // address, since both start with "AXIS_COM".
                if(line.startsWith("AXIS_COM") && !line.startsWith("AXIS_COM2")){
                    try {
                        String[] split = line.split(" ");
                        result.put(AXIS_IP, split[1]);
                        result.put(AXIS_PORT, split[2]);
                    } catch (Exception ignored){}
                }
                if(line.startsWith("AXIS_COM2")){
                    try {
                        String[] split = line.split(" ");
                        result.put(AXIS_IP_2, split[1]);
                        result.put(AXIS_PORT_2, split[2]);
                    } catch (Exception ignored){}
                }
                // The value is kept untrimmed, so "TPV_NUMBER= 12345678" yields " 12345678";
                // getTpvNumber trims it.
                if(line.startsWith("TPV_NUMBER")){
                    try {
                        String[] split = line.split("=");
                        result.put(TPV_NUMBER, split[1]);
                    } catch (Exception ignored){}
                }
            }
            return result;
        }

        /**
         * A null array gives an empty list, which puts the config in field mode.
         */
        public static List<String> getC3config(JSONArray jsonArray){
            List<String> c3config = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    c3config.add(Utils.JSONUtils.getString(jsonArray, i));
                }
            }
            return c3config;
        }

        /**
         * Only one mode's data is written: in file mode the axis fields are not persisted, and
         * update then reads them back as "" and -1.
         */
        @Override
        public JSONObject paramsToJSON() {
            JSONObject result = new JSONObject();
            if(useConfigFile()){
                Utils.JSONUtils.put(result, C3CONFIG, c3configToJSON(c3config));
            } else {
                Utils.JSONUtils.put(result, AXIS_IP, axisIP);
                Utils.JSONUtils.put(result, AXIS_PORT, axisPort);
                Utils.JSONUtils.put(result, AXIS_IP_2, axisIP2);
                Utils.JSONUtils.put(result, AXIS_PORT_2, axisPort2);
            }
            return result;
        }

        /**
         * Joins the primary IP and port, e.g. "host/9710".
         */
        @Override
        protected String createName() {
            return axisIP + "/" + axisPort;
        }

        /**
         * File mode is valid as soon as it has lines; field mode needs a non-blank IP and a port
         * above zero.
         */
        @Override
        public boolean isValid() {
            return super.isValid() && (useConfigFile() || !Utils.isBlank(axisIP) && axisPort > 0);
        }

        private static JSONArray c3configToJSON(List<String> c3config) {
            JSONArray jsonArray = new JSONArray();
            for (String line : c3config) {
                Utils.JSONUtils.put(jsonArray, line);
            }
            return jsonArray;
        }
    }

    /**
     * The Initialisation constructor starts its own thread, so nothing else is called here.
     */
    @Override
    public void startInitialisation(TpeHandler handler, String caisse) {
        new Initialisation(handler, caisse);
    }

    @Override
    public void startConfiguration(TpeHandler handler, String caisse) {
        new Configuration(handler, caisse);
    }

    /**
     * tenderType is null, so the card acquisition check uses acceptedCardTypes from the extras and
     * rejects the card types excluded in checkCardAcquisition.
     */
    @Override
    public void startExecute(TpeHandler handler, PaymentOperation operation, long montant, Currency devise, String ticketID, String caisse, PaymentDevice.Extra[] extras) {
        new Transaction(handler, operation, montant, devise, ticketID, caisse, null, extras).start();
    }

    /**
     * abordAfter tells the pre-read to abort the card read at once instead of keeping it for the
     * next transaction.
     */
    public void executePrelecture(TpeHandler handler, String caisse, boolean abordAfter, PaymentDevice.TenderType tenderType){
        new OperationPrelecture(handler, caisse, abordAfter, tenderType).start();
    }

    /**
     * Credit and cancellation go through card activation with no retry; every other operation is a
     * Transaction with tender type "j", which getCTenderType sends as "0" followed by the
     * operation letter.
     */
    public void executeProsodie(TpeHandler handler, PaymentOperation operation, long montant, String ticketID, String caisse) {
        handler.displayMessage(R.string.config_tpe_connexion);
        if (operation == PaymentOperation.CREDIT || operation == PaymentOperation.ANNULATION) {
            new OperationProsodieActivationCarte(handler, operation, montant, ticketID, caisse, false).start();
        } else {
            new Transaction(handler, operation, montant, Currency.EUR, ticketID, caisse, "j", null).start();
        }
    }

    public void executeProsodieDemat(TpeHandler handler, PaymentOperation operation, long montant, String ticketID, String caisse, String codeBarre, PaymentDevice.Extra[] extras) {
        handler.displayMessage(R.string.config_tpe_connexion);
        new OperationProsodieDemat(handler, operation, montant, ticketID, caisse, codeBarre, extras).start();
    }

    /**
     * The wallet found in the QR code is checked only for a debit; refunds and cancellations skip
     * the check because their code is passed on as a case number rather than a wallet QR code.
     */
    public void executeAlipay(TpeHandler handler, PaymentOperation operation, long montant, Currency devise, String ticketID, String caisse, String codeBarre, String idUnique) {
        VasQRCodeWallets readerWallet = VasQRCodeWallets.findQRCodeWalletFromQRCode(codeBarre);
        if (readerWallet != VasQRCodeWallets.VAS_QRCODE_WALLET_ALIPAY && operation == PaymentOperation.DEBIT) {
            handler.error("Alipay : " + Utils.getString(handler.getContext(), R.string.barcode_wrong));
        } else {
            executeAlipayWechat(handler, operation, montant, devise, ticketID, caisse, codeBarre, idUnique);
        }
    }

    public void executeWeChat(TpeHandler handler, PaymentOperation operation, long montant, Currency devise, String ticketID, String caisse, String codeBarre, String idUnique) {
        VasQRCodeWallets readerWallet = VasQRCodeWallets.findQRCodeWalletFromQRCode(codeBarre);
        if (readerWallet != VasQRCodeWallets.VAS_QRCODE_WALLET_WECHAT && operation == PaymentOperation.DEBIT) {
            handler.error("WeChat : " + Utils.getString(handler.getContext(), R.string.barcode_wrong));
        } else {
            executeAlipayWechat(handler, operation, montant, devise, ticketID, caisse, codeBarre, idUnique);
        }
    }

    public void executeAlipayWechat(TpeHandler handler, PaymentOperation operation, long montant, Currency devise, String ticketID, String caisse, String codeBarre, String idUnique) {
        new TransactionAlipayWeChat(handler, operation, montant, devise, ticketID, caisse, codeBarre, idUnique).start();
    }

    /**
     * With abort, the pending pre-read is dropped and the abort is sent with the cash register
     * number "1". Without abort, fake key presses are injected until the handler ends. Nothing
     * happens while no SDK interface exists.
     */
    @Override
    public void tryStopTransaction(TpeHandler handler, boolean abort) {
        log("tryStopTransaction", c3Interface != null);
        if (c3Interface != null) {
            if(abort) {
                LastCardAcquisition.reset("tryStopTransaction");
                c3Interface.processC3AbortAfterCardAcquisition(getTpvNumber(), "1");
            } else {
                c3Interface.tryStopTransaction(handler);
            }
        }
    }

    /**
     * The flag is copied only for the log line; the member is cleared before the abort operation
     * starts so a second call does not send another abort.
     */
    @Override
    public void abortAfterCardAcquisition(String caisse) {
        boolean needToAbort = this.needToAbort;
        String lastCardSaved = String.valueOf(lastCardAcquisition);
        Log_Dev.i(IngenicoC3.class, "abortAfterCardAcquisition", "NeedToAbort : " + needToAbort + " - " + lastCardSaved);
        if (this.needToAbort) {
            this.needToAbort = false;
            LastCardAcquisition.reset("abordAfterCardAcquisition");
            new OperationAbort(caisse).start();
        }
    }

    @Override
    public void onDeleted() {
        this.log("onDeleted");
    }

    /**
     * Wraps the pre-read response so toString logging can show it; reset clears the static field
     * and logs what was dropped, doing nothing when it is already null.
     */
    private static class LastCardAcquisition {
        private JC3ApiC3RspnExt response;

        private LastCardAcquisition(JC3ApiC3RspnExt response) {
            this.response = response;
        }

        @Override
        public String toString() {
            return response.toString();
        }

        public static void reset(String tag) {
            if (lastCardAcquisition != null) {
                String lastCardSaved = String.valueOf(lastCardAcquisition);
                Log_Dev.i(IngenicoC3.class, tag, "Reset du lastCardAcquisition : " + lastCardSaved);
                lastCardAcquisition = null;
            }
        }
    }

    /**
     * The cast requires the device connection to be a CheckConnectionUSB. Closing the serial port
     * is best effort: a failure is printed and the PCL helpers and SDK interface are still dropped
     * so they are rebuilt on next use.
     */
    private void releaseC3() {
        log("getC3", "Change terminal (releaseResources)");
        releaseResources(true);
        UsbDevice toCheck = ((Connection.CheckConnectionUSB) device.getConnection()).getDevice();
        try {
            getPclUtils().getUsbSerialPort(toCheck).close();
        } catch (Exception e){
            System.err.println(">>>>>>>>>>> " + e.getMessage());
        }
        pclUtils = null;
        pclUtilsInterface = null;
        c3Interface = null;
    }

    @Override
    public void onUSBDetached() {
    }

    /**
     * Returns false only when no UsbDevice is known; otherwise the permission check result is
     * logged and true is returned.
     */
    @Override
    protected boolean hasPermissionUSB(Context context) {
        if (usbDevice != null) {
            boolean hasPermission = Utils.USBUtils.hasPermission(context, usbDevice);
            Log_Dev.i(IngenicoC3.class, "hasPermissionUSB", "Supposed to have permission : " + hasPermission);
        } else {
            Log_Dev.i(IngenicoC3.class, "hasPermissionUSB", "UsbDevice null");
            return false;
        }
        return true;
    }

    /**
     * Creates a fresh parameter set each time, so values from an earlier medium never leak into
     * this one. Each media branch activates the companion first, ignores that result, and then
     * fills the media-specific fields; the Bluetooth branch needs the device address to be a
     * paired Bluetooth device because it reads its name.
     */
    private void initC3Params(){

        log("initC3Params");

        c3params = new JC3ApiParams();

        // General configuration:
        c3params.setPclLogEnabled(true);
        c3params.setC3Type("c3driver");
        c3params.setPclPairingFile("paired_device.txt");
        c3params.setC3NetPrintTicketFile(true);
        c3params.setC3NetStartDelay("150");
        // The SDK starts from the same directory that configureC3Config writes the c3config into,
        // so both must stay on getC3ConfigDir.
        c3params.setC3NetStartDir(getC3ConfigDir());
        c3params.setC3NetPollKeyMethod("rxloop");
        c3params.setC3NetPollKeyFrequency("100");
        c3params.setC3NetAddress("127.0.0.1:9518");
        c3params.setC3NetTimeout("180000");
        c3params.setC3NetTimeoutDownload("600000");
        c3params.setC3ApiExtended(true);

        // C3 in Embedded file(s) mode:
        c3params.setC3EmbFilesZip(false);

        // Companion configuration:
        c3params.setPclMethodsToC3Api(false);
        c3params.setC3NetStartBefore(true);
        c3params.setC3NetStopAfter(false);
        c3params.setPclStartBefore(true);
        c3params.setPclStopAfter(false);
        c3params.setPclConnectMethod("polling");

        // Companion Bluetooth configuration
        if (device.isBluetooth()) {
            // The activation result is not checked here; Operation.start runs activateCompanion
            // again and stops on failure.
            activateBluetoothCompanion();
            c3params.setPclMediaType("BT");
            c3params.setPclBridgeTcpPort("9599");
            BluetoothDevice bluetoothDevice = Utils.BluetoothUtils.getPairedDeviceByAddress(device.getAddress());
            c3params.setPclMediaBluetoothName(bluetoothDevice.getName());
        } else if (device.isUSB()){
            activateUsbCompanion();
            c3params.setPclMediaType("USB");
            c3params.setPclBridgeTcpPort("9599");
            c3params.setPclMediaUsbName(getActivatedCompanion());
        } else {
            // Besides activating, this may replace companionName with the activated companion text
            // or the matched terminal name.
            activateIpCompanion();
            // Companion Ip configuration
            c3params.setPclMediaIpAddressIp(device.getConnection().getAddress());
            c3params.setPclMediaType("IP");
            // Overrides the true set for every medium above, so only IP terminals skip starting
            // PCL before the call.
            c3params.setPclStartBefore(false);
        }
    }

    /**
     * The SDK logger is configured once: GMT time stamps, 5 backup files of 2,097,152 bytes
     * (1024*1024*2). A rolling appender writes jc3api.log in the external home directory when it
     * is writable, otherwise the internal one, and copies each message to addLogELK. If setup
     * fails before the assignment, null is returned and the next call retries; if it fails
     * afterwards, the logger is kept without the file appender.
     */
    private static Logger getLogger(){
        if(logger == null){
            try {
                JC3ApiUtilsAndroid.AndroidLoggerConfig config = JC3ApiUtilsAndroid.getAndroidLoggerConfig();
                config.setTimeZone(TimeZone.getTimeZone("GMT"));
                config.setMaxBackupSize(5);
                config.setMaxFileSize(1024*1024*2);

                logger = JC3ApiUtilsAndroid.getAndroidLogger(RCTpe.getContext(), Level.ALL);

                String homeDirPath = null;
                if(JC3ApiUtilsAndroid.isExternalStorageWritable()){
                    homeDirPath = JC3ApiUtilsAndroid.getExternalHomeDirectory(RCTpe.getContext());
                } else {
                    homeDirPath = JC3ApiUtilsAndroid.getInternalHomeDirectory(RCTpe.getContext());
                }

                RollingFileAppender rfa = new RollingFileAppender(new PatternLayout("[%d{dd/MM/yyyy HH:mm:ss.SSS}] %-5p [%-9t] - %m%n"), homeDirPath + File.separator + "jc3api.log"){
                    @Override
                    public void append(LoggingEvent loggingEvent) {
                        try {
                            // A failure while forwarding is swallowed so the message is still
                            // written to the file.
                            Ingenico.addLogELK(loggingEvent.getMessage().toString());
                        } catch (Exception ex) {}
                        super.append(loggingEvent);
                    }
                };
                logger.addAppender(rfa);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return logger;
    }

    /**
     * Reuses the shared interface unless it was created for another activated companion; in that
     * case resources are released and the method calls itself, which then takes the creation
     * branch. Each call refreshes the listener handler, the payment device and the parameters, so
     * c3params must already be built by initC3Params. For Ethernet the terminal address is set
     * with port 9599, the same bridge port initC3Params uses.
     */
    private JC3Interface getC3(TpeHandler handler) {
        if (c3Interface == null) {
            log("getC3", "Create JC3ApiInterfaceNetAndroid");
            c3Interface = new JC3Interface(c3params, getActivatedCompanion(), getLogger());
        } else {
            log("getC3", "Resume JC3ApiInterfaceNetAndroid");
            if (c3Interface.needRelease(getActivatedCompanion())) {
                log("getC3", "Change terminal (releaseResources)");
                handler.displayMessage(Utils.getString(handler.getContext(), R.string.change_tpe));
                releaseResources(true);
                c3Interface = null;
                return getC3(handler);
            }
        }
        if (device.isEthernet()) {
            c3Interface.setTerminalIpAddress(device.getConnection().getAddress(), "9599");
        }
        c3Interface.setHandler(handler);
        c3Interface.setPaymentDevice(device);
        c3Interface.setParams(c3params);
        return c3Interface;
    }

    /**
     * Reports the activation error on the handler and runs the callback only when the companion
     * activation succeeded.
     */
    private void checkDeviceActivated(TpeHandler handler, Runnable onActivated) {
        log("checkDeviceActivated");
        ResultActivateCompanion result = activateCompanion();
        if (!result.success) {
            handler.error(result.getError(handler.getContext()));
        } else {
            onActivated.run();
        }
    }

    /**
     * Non-USB devices pass at once. For USB, a device with no companion name first tries to find
     * and bind a terminal, and the USB lookup then runs on a background thread because
     * getUsbDevice may block; onGoodSetup runs only when a UsbDevice is found.
     */
    @Override
    protected void checkAppairage(TpeHandler handler, String caisse, Runnable onGoodSetup) {
        log("checkAppairage", device.getConnection().getType() + " - " + companionName);
        if (!device.isUSB()) {
            onGoodSetup.run();
            return;
        } else if (Utils.isBlank(companionName)) {
            log("checkAppairage", "companionName empty");
            if (!ensureHasUsbDevice(handler, false)) {
                device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                device.getHandler().error(device.getString(R.string.no_tpe_usb_detected));
                return;
            }
        }

        Utils.ThreadUtils.createAndStart(this.getClass(), "checkAppairage", new Runnable() {
            @Override
            public void run() {
                log("checkAppairage", "search UsbDevice with companioName : " + companionName);
                UsbDevice usbDevice = IngenicoC3.this.getUsbDevice(handler);
                if (usbDevice != null) {
                    log("checkAppairage", "found");
                    onGoodSetup.run();
                } else {
                    log("checkAppairage", "not found");
                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                    handler.error("Le terminal " + companionName + " n'est pas connecté.");
                }
            }
        });
    }

    /**
     * Runs on its own thread and always calls verifierConnexion.onResult exactly once. The status
     * is reset to NOT_CONNECTED first, so any failure or exception leaves it there; only a battery
     * level of 0 or more from the terminal marks the device CONNECTED.
     */
    public void startVerifierConnexion(TpeHandler handler, PaymentDevice.VerifierConnexion verifierConnexion) {
        Utils.ThreadUtils.createAndStart(this.getClass(), "startVerifierConnexion", () -> {
            device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
            if (!ensureHasUsbDevice(handler, verifierConnexion.isRapide())) {
                handler.displayMessage("Aucun terminal détecté");
                verifierConnexion.onResult();
                return;
            } else {
                try {
                    initC3Params();
                    JC3Interface c3 = getC3(handler);
                    int level = c3.processC3GetBatteryLevel(getTpvNumber());
                    if (level >= 0) {
                        device.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log_Dev.e(IngenicoC3.class, "startVerifierConnexion", ex.getMessage());
                }
            }
            verifierConnexion.onResult();
            return;
        });
    }

    /**
     * Returns true at once for non-USB devices or when a UsbDevice or companion name is already
     * known. Otherwise it takes the first PCL USB companion not bound to another payment device
     * and saves it; failing that, it walks the Android USB devices whose manufacturer is exactly
     * "INGENICO". In quick mode it only logs them; otherwise it blocks on a permission request and
     * a yes/no question. Each permission path releases the lock once, with the device or null.
     */
    private boolean ensureHasUsbDevice(TpeHandler handler, boolean verificationRapide){
        if(!device.isUSB()) return true;
        if(usbDevice != null) return true;
        if(!Utils.isBlank(companionName)) return true;

        handler.displayMessage("Recherche de terminal...");
        Set<PclUtilities.UsbCompanion> companions = getPclUtils().getUsbCompanions();
        log("ensureHasUsbDevice.getFirst", "Companions size : " + companions.size());

        for (PclUtilities.UsbCompanion toCheck : companions){
            String toCheckCompanion = toCheck.getName();
            // A companion already used by another payment device is skipped so two devices never
            // share one terminal.
            PaymentDevice otherPD = getPaymentDeviceByCompanionName(toCheckCompanion);
            if(otherPD == null){
                //alors on doit faire un nouveau setup (aucune paire existe pour ce terminal)
                usbDevice = toCheck.getUsbDevice();
                companionName = toCheckCompanion;
                // Saving right away persists the new pairing even if the later connection fails.
                device.save(true);
                break;
            } else {
                Log_Dev.w(IngenicoC3.class, "ensureHasUsbDevice", toCheckCompanion + " est déjà utilisé");
            }
        }

        if(usbDevice == null){
            List<UsbDevice> devices = Utils.USBUtils.getPairedDevices();
            log("ensureHasUsbDevice.getFirst", "Devices size : " + devices.size());

            for(UsbDevice tmpDevice : devices){
                if("INGENICO".equals(tmpDevice.getManufacturerName())){
                    if(!verificationRapide){
                        // The inner callbacks run on other threads while this thread waits in
                        // LockableObject.start, so every path, including denial, cancel and
                        // exceptions, must call lockTask.release or the search would hang.
                        usbDevice = LockableObject.start(new LockableObject.ILocked<UsbDevice>() {
                            @Override
                            public void run(final LockableObject<UsbDevice> lockTask) {
                                Utils.USBUtils.askPermission(tmpDevice, Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        try {
                                            String companionName = IngenicoDevice.getCompanionName(tmpDevice);
                                            log("ensureHasUsbDevice.getFirst.foundNotGranted", "onPermissionGranted > companionName : " + IngenicoC3.this.companionName);
                                            PaymentDevice otherPD = getPaymentDeviceByCompanionName(companionName);
                                            if(otherPD == null){
                                                handler.question("Le terminal " + tmpDevice.getProductName() + " ("+companionName+") a été détecté.\r\n<br/>Utiliser ce terminal ?", "OUI", "NON", new PaymentDevice.Result<Boolean>(){

                                                    @Override
                                                    public void run(Boolean usbSelected) {
                                                        if(usbSelected != null && usbSelected){
                                                            usbDevice = tmpDevice;
                                                            IngenicoC3.this.companionName = companionName;
                                                            IngenicoC3.this.device.save(true);
                                                            lockTask.release(IngenicoC3.this.usbDevice);
                                                        } else {
                                                            lockTask.release(null);
                                                        }
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                        lockTask.release(null);
                                                    }
                                                });
                                            } else {
                                                lockTask.release(null);
                                            }
                                        } catch (Exception e) {
                                            log("ensureHasUsbDevice.getFirst.foundNotGranted.error", e.getMessage());
                                            lockTask.release(null);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        log("ensureHasUsbDevice.getFirst.foundNotGranted", "onPermissionDenied");
                                        lockTask.release(null);
                                    }
                                });
                            }
                        });
                        // Stops at the first terminal the user accepted; a refused one lets the
                        // loop ask about the next.
                        if (usbDevice != null) {
                            break;
                        }
                    } else {
                        String product = tmpDevice.getProductName();
                        String deviceName = tmpDevice.getDeviceName();
                        Log_Dev.w(IngenicoC3.class, "ensureHasUsbDevice", "Found a terminal but in mode RAPIDE. " + product + " - " + deviceName);
                    }
                }
            }
        }
        return usbDevice != null;
    }

    /**
     * Setup is accepted only with a non-blank axis IP, a port above zero and a non-blank terminal
     * number, all read from the same parsed c3config values; otherwise the error shows all three
     * values.
     */
    @Override
    protected void typeCheckAppairage(TpeHandler handler, Runnable onGoodSetup) {
        ConfigMonetiqueIngenicoC3 configMonetique = getConfigMonetique();
        HashMap<String, String> configSetupRcValues = configMonetique.getC3ConfigInitValues();
        String tpvNumber = getTpvNumber(configSetupRcValues);
        boolean blankTpvNumber = Utils.isBlank(tpvNumber);
        int axisPort = configMonetique.getAxisPort(configSetupRcValues);
        String axisIp = configMonetique.getAxisIp(configSetupRcValues);
        if (!Utils.isBlank(axisIp) && axisPort > 0 && !blankTpvNumber) {
            onGoodSetup.run();
        } else {
            handler.error("Le c3config semble mal configuré (Axis IP = " + axisIp + ", Axis Port = " + axisPort + ", n°TPE = " + tpvNumber + ")");
        }
    }

    /**
     * Creates an empty pairing file with the name passed to setPclPairingFile, under the app's
     * private data path, when it does not exist; a creation failure is only logged.
     */
    public static void initPairedDevicesFiles() {
        File file = new File("/data/user/0/" + RCTpe.getContext().getPackageName() + "/files/paired_device.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log_Dev.e(IngenicoC3.class, "initPairedDevicesFiles", e.getMessage());
            }
        }
    }

    /**
     * The interface is cleared only when the SDK reports the release succeeded and the caller
     * asked for it; any exception counts as not released.
     */
    public static boolean releaseResources(boolean resetInterface) {
        try {
            boolean released = JC3ApiInterface.releaseResources(getLogger());
            if (released && resetInterface) {
                c3Interface = null;
            }
            Log_Dev.i(IngenicoC3.class, "releaseResources", String.valueOf(released));
            return released;
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.e(IngenicoC3.class, "releaseResources", e.getMessage());
            Log_Dev.i(IngenicoC3.class, "releaseResources", "false");
            return false;
        }
    }

    /**
     * Both the SDK start directory and the c3config location resolve here, so the two stay in
     * step.
     */
    public static String getC3ConfigDir() {
        return JC3ApiUtilsAndroid.getExternalHomeDirectory(RCTpe.getContext());
    }

    /**
     * Creates the parent directories of the home directory when the directory is missing; the
     * result of mkdirs is not checked, so true only means no exception was thrown.
     */
    public static boolean createC3ConfigDir() {
        try {
            File file = new File(getC3ConfigDir());
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A blank name never matches. The current device is included in the scan, so a device already
     * holding the name finds itself.
     */
    private static PaymentDevice getPaymentDeviceByCompanionName(String companionName){
        if(Utils.isBlank(companionName)) return null;
        for (PaymentDevice pD : RCTpe.getPaymentDevices().get()){
            if(pD instanceof IngenicoDevice){
                IngenicoDevice ing = (IngenicoDevice) pD;
                if(companionName.equals(ing.getCompanionName())) return ing;
            }
        }
        return null;
    }

    /**
     * Compares the manufacturer without case; the manufacturer name must not be null because it is
     * lower-cased.
     */
    @Override
    protected boolean isCompatible(UsbDevice usbDevice) {
        String manufacturer = usbDevice.getManufacturerName();
        boolean isCompatible = manufacturer.toLowerCase().equals("ingenico");
        if(!isCompatible){
            log("isCompatible", "Manufacturer : " + manufacturer);
        }
        return isCompatible;
    }

    /**
     * When activation succeeds with a different device or companion name, both are stored and the
     * device is saved, so the next call finds the companion already active. The current device
     * name and companionName are compared with equals on success, so both must be non-null then.
     */
    private ResultActivateUsbCompanion activateUsbCompanion(){
        String currentDeviceName = this.device.getDeviceName();
        ResultActivateUsbCompanion result = activateUsbCompanion(device, currentDeviceName, companionName);
        if(result.success){
            boolean sameDeviceName = currentDeviceName.equals(result.deviceName);
            boolean sameCompanionName = companionName.equals(result.usbCompanionName);
            if(!sameDeviceName || !sameCompanionName) {
                log("activateUsbCompanion.save");
                device.setDeviceName(result.deviceName);
                this.companionName = result.usbCompanionName;
                device.save();
            }
        }
        return result;
    }

    /**
     * Already active by device name or by companion name, it returns at once with success.
     * Otherwise it enumerates the PCL USB companions. With no known companion the first listed one
     * is chosen; a matching USB device name only changes the log line. With a known name, only the
     * matching companion is activated, and success comes from activate. No match gives a "not
     * detected" error; an exception gives the code[222] error; both set success to false.
     */
    public static ResultActivateUsbCompanion activateUsbCompanion(PaymentDevice device, String currentDeviceName, String currentCompanionName){
        log(device, "activateUsbCompanion", currentDeviceName + " - " + currentCompanionName);
        String activatedCompanion = getActivatedCompanion();
        if(currentDeviceName != null && currentDeviceName.equals(activatedCompanion)){
            log(device, "activateUsbCompanion.alreadyActivated");
            // Both returned names are the device name in this branch, so the caller sees the
            // device name as the companion name.
            return new ResultActivateUsbCompanion(currentDeviceName, currentDeviceName);
        } else if(currentCompanionName != null && currentCompanionName.equals(activatedCompanion)){
            log(device, "activateUsbCompanion.alreadyActivated");
            return new ResultActivateUsbCompanion(currentDeviceName, currentCompanionName);
        } else {
            ResultActivateUsbCompanion result = new ResultActivateUsbCompanion();
            try {
                Set<PclUtilities.UsbCompanion> companions = getPclUtils().getUsbCompanions();
                log(device, "activateUsbCompanion.activate", "Companions size : " + companions.size());
                for (PclUtilities.UsbCompanion companion : companions){
                    String companionName = companion.getName();
                    log(device, "activateUsbCompanion.activate", "Checking " + companionName);
                    if(Utils.isBlank(currentCompanionName)) {
                        String address = device.getAddress();
                        if (!Utils.isBlank(address) && address.equals(companion.getUsbDevice().getDeviceName())) {
                            log(device, "activateUsbCompanion.activate", "Matched with address. Choosing this " + companionName);
                            return new ResultActivateUsbCompanion(companion.getUsbDevice().getProductName(), companionName);
                        } else {
                            log(device, "activateUsbCompanion.activate", "CompanionName and address was blank. Choosing this " + companionName);
                            return new ResultActivateUsbCompanion(companion.getUsbDevice().getProductName(), companionName);
                        }
                    }
                    if (currentCompanionName.equals(companionName)) {
                        result = new ResultActivateUsbCompanion(companion.getUsbDevice().getProductName(), companionName);
                        if(!companionName.equals(activatedCompanion)){
                            log(device, "activateUsbCompanion.activate", companionName);
                            result.success = companion.activate();
                            log(device, "activateUsbCompanion.activate", "result : " + result.success);
                        }
                        return result;
                    }
                }
                result.error = "Le terminal " + currentCompanionName + " n'est pas detecté";
                log(device, "activateUsbCompanion", result.error);
            } catch (Exception e){
                result.error = "Un erreur est survenue : code[222]";
                log(device, "activateUsbCompanion", "Erreur : " + e.getMessage());
            }
            result.success = false;
            return result;
        }
    }

    /**
     * An address equal to the activated companion counts as success without calling PCL; an
     * exception counts as failure.
     */
    private ResultActivateCompanion activateBluetoothCompanion(){
        String macAddress = device.getAddress();

        if (macAddress.equals(getActivatedCompanion())) {
            return new ResultActivateCompanion();
        }
        log("activateBluetoothCompanion", macAddress);
        try {
            PclUtilsInterfaceAndroid pclUtils = getPclUtilsInterface();
            boolean activate = pclUtils.pclUtilsActivateBtCompanion(macAddress);
            return new ResultActivateCompanion(activate);
        } catch (Exception e){
            e.printStackTrace();
            return new ResultActivateCompanion(false);
        }
    }

    /**
     * A device with none of the three media yields a failure whose error is empty, so getError
     * shows the generic no_activate_tpe text.
     */
    private ResultActivateCompanion activateCompanion(){
        if(device.isBluetooth()){
            return activateBluetoothCompanion();
        } else if(device.isUSB()){
            return activateUsbCompanion();
        } else if(device.isEthernet()){
            return activateIpCompanion();
        } else {
            return new ResultActivateCompanion(false);
        }
    }

    /**
     * If the activated companion text contains the device address, that text becomes companionName
     * and success is returned; note that an empty address is contained in any text. Otherwise a
     * copy of the IP terminal list is scanned. A match is activated and its name stored, with
     * success only when activateIpTerminal returns 1. With no match, activation is attempted
     * through pclUtilsActivateBtCompanion with the IP address.
     */
    private ResultActivateCompanion activateIpCompanion() {
        String ipAddress = device.getAddress();

        String activatedCompanion = getActivatedCompanion();
        if (activatedCompanion.contains(ipAddress)) {
            companionName = activatedCompanion;
            return new ResultActivateCompanion();
        } else {
            log("activateIpCompanion", ipAddress);
            try {
                // The loop iterates a copy, so it does not depend on later changes to the
                // collection getIPTerminals returned.
                List<PclUtilities.IpTerminal> copyToUse = new ArrayList<>(getPclUtils().getIPTerminals());
                for (PclUtilities.IpTerminal terminal : copyToUse){
                    if(ipAddress.equals(terminal.getIp())){
                        int activate = getPclUtils().activateIpTerminal(terminal);
                        this.companionName = terminal.getName();
                        return new ResultActivateCompanion(activate == 1);
                    }
                }

                boolean activate = getPclUtilsInterface().pclUtilsActivateBtCompanion(ipAddress);
                return new ResultActivateCompanion(activate);
            } catch (Exception e){
                e.printStackTrace();
                Log_Dev.e(IngenicoC3.class, "activateIpCompanion", e.getMessage());
                return new ResultActivateCompanion(false);
            }
        }
    }

    /**
     * Outcome of a companion activation; success starts true. getError returns the stored error,
     * or the localized no_activate_tpe text when the error is null or blank, including the "" set
     * by the boolean constructor.
     */
    public static class ResultActivateCompanion {
        public boolean success = true;
        public String error = null;

        public ResultActivateCompanion(){}

        public ResultActivateCompanion(boolean success){
            if(!success){
                this.error = "";
            }
        }

        public String getError(Context context){
            if(Utils.isBlank(error)){
                return Utils.getString(context, R.string.no_activate_tpe);
            } else {
                return error;
            }
        }
    }

    /**
     * Also carries the device and companion names that activateUsbCompanion(PaymentDevice, ...)
     * found, so the instance method can detect a change and save it; the no-argument form starts
     * with empty names.
     */
    public static class ResultActivateUsbCompanion extends ResultActivateCompanion {
        public String deviceName;
        public String usbCompanionName;

        public ResultActivateUsbCompanion(){
            this.deviceName = "";
            this.usbCompanionName = "";
        }

        public ResultActivateUsbCompanion(String deviceName, String usbCompanionName){
            this.deviceName = deviceName;
            this.usbCompanionName = usbCompanionName;
        }
    }

    /**
     * A null list gives a new empty list that is not stored, so changes to it are lost.
     */
    public List<String> getSupportedCards(){
        return supportedCards == null ? new ArrayList<>() : supportedCards;
    }

    private static List<String> getSupportedCards(JSONArray jsonArray){
        List<String> supportedCards = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                supportedCards.add(Utils.JSONUtils.getString(jsonArray, i));
            }
        }
        return supportedCards;
    }

    private static JSONArray supportedCardsToJSON(List<String> supportedCards) {
        JSONArray jsonArray = new JSONArray();
        for (String card : supportedCards) {
            Utils.JSONUtils.put(jsonArray, card);
        }
        return jsonArray;
    }

    /**
     * Base for the setup flows. start runs process on a new thread and hands its return value to
     * onEndProcess on that same thread, so onEndProcess must not assume the UI thread. The cash
     * register number is normalized once by formatCaisse.
     */
    private abstract class Task {
        protected TpeHandler handler;
        protected String caisse;

        private Task(TpeHandler handler, String caisse){
            this.handler = handler;
            this.caisse = formatCaisse(caisse);
        }

        protected abstract void onEndProcess(Object result);

        protected abstract Object process();

        protected void start(){
            Utils.ThreadUtils.createAndStart(this.getClass(), "start", new Runnable() {
                @Override
                public void run() {
                    onEndProcess(process());
                }
            });
        }

    }

    /**
     * Runs the terminal initialisation and builds the per-application report. The constructor
     * shows the connecting message and starts itself, so callers only write new
     * Initialisation(...).
     */
    private class Initialisation extends Task {

        private Initialisation(TpeHandler handler, String caisse) {
            super(handler, caisse);
            this.handler.displayMessage(R.string.config_tpe_connexion);
            this.start();
        }

        /**
         * Steps run in order: companion activation, config directory, SDK parameters, c3config
         * file, then the init command; getC3 needs the parameters and the init needs the file.
         * Handled failures return null after showing an error, and an exception returns its
         * message as a String.
         */
        @Override
        protected Object process() {
            handler.showLoading(true);
            ResultActivateCompanion result = activateCompanion();
            if (!result.success) {
                handler.showLoading(false);
                handler.error(result.getError(handler.getContext()));
                return null;
            }
            try {
                try {
                    createC3ConfigDir();
                    initC3Params();
                } catch (Exception e){
                    handler.showLoading(false);
                    handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + " : " + e.getMessage());
                    return null;
                }

                if(!configureC3Config()){
                    handler.showLoading(false);
                    handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + "(c3Config)");
                    return null;
                } else {
                    String tpvNumber = getTpvNumber();
                    return getC3(handler).processC3Init(tpvNumber, caisse);
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        /**
         * null, a String or a result of another type is reported as an error and logged to ELK;
         * only a JC3 response goes on to the card report.
         */
        @Override
        protected void onEndProcess(Object result) {
            Log_Dev.i(IngenicoC3.class, "Initialisation", "onEndProcess");
            handler.showLoading(false);
            String error = null;
            if(result == null){
                Log_Dev.w(getClass(), "onEndProcess", "Initialisation monétique KO : Impossible de se connecter au terminal");
                error = Utils.getString(handler.getContext(), R.string.config_tpe_cant_connect);
            } else if(result instanceof String){
                Log_Dev.w(getClass(), "onEndProcess", "Initialisation monétique KO : message ingénico : " + result);
                error = result.toString();
            } else if(!(result instanceof JC3ApiC3RspnExt) && !(result instanceof JC3ApiC3Rspn)){
                Log_Dev.e(getClass(), "onEndProcess", "Initialisation monétique KO : Une erreur inconnue c'est produite : " + result.getClass().getName());
                error = Utils.getString(handler.getContext(), R.string.error_occur) + "("+result.toString()+")";
            }

            if(!Utils.isBlank(error)){
                sendLogsToELK(false, "x");
                handler.error(error);
                return;
            }

            JC3ApiC3Rspn jc3Resp = (JC3ApiC3Rspn) result;
            String message = Utils.getString(handler.getContext(), R.string.rapport_init);
            boolean validate = true;
            boolean hasWarning = false;
            // cUserData1 lists one letter per application the terminal tried; cUserData2 repeats
            // the letter at the same index when that application initialised. cardCheck must
            // therefore be at least as long as every position holding a known letter, or charAt
            // throws.
            final String cardSuported = jc3Resp.getcUserData1();
            String cardCheck = jc3Resp.getcUserData2();

            supportedCards.clear();

            // checker si on recoit bien des cartes apr elTPE (il arrive qu'on récupère des espaces.
            for (int i = 0; i < cardSuported.length(); i++) {
                // A letter with a trigram whose check letter matches adds "T... OK" and the
                // trigram to supportedCards; a mismatch adds "ERROR" and a warning. Spaces are
                // skipped silently and other unknown letters are logged.
                String letter = String.valueOf(cardSuported.charAt(i));
                String trigram = getTrigram(letter);
                if(trigram == null){
                    if(!letter.equals(" ")){
                        Log_Dev.w(IngenicoC3.class, "C3CardType unknown from Ingénico sdk : " + letter);
                    }

                } else {
                    message += trigram + "... ";
                    String check = String.valueOf(cardCheck.charAt(i));
                    if (check.equals(letter)) {
                        message += "OK";
                        supportedCards.add(trigram);
                    } else {
                        message += "ERROR";
                        Log_Dev.w(getClass(), "onEndProcess", "Initialisation monétique WARNING : Application " + trigram + " KO");

                        // Un échec sur EMV ou ADM invalide l'initialisation
                        if ("EMV".equals(trigram) || "ADM".equals(trigram)) {
                            // Any other failing application only adds a warning and leaves the
                            // initialisation valid.
                            validate = false;
                        }
                        hasWarning = true;
                    }
                    message += "<br/>";
                }
            }
            // With valid data and no warning the report offers only Validate. A warning alone
            // gives Retry and Ignore, and ignoring still ends in success because validate stays
            // true. An empty card list or an EMV or ADM failure appends failed_init and makes the
            // end an error.
            boolean isNok = true;
            if (!supportedCards.isEmpty() && validate) {
                isNok = hasWarning;
            } else {
                message += Utils.getString(handler.getContext(), R.string.failed_init);
                validate = false;
            }
            String validateText = Utils.getString(handler.getContext(), R.string.validate);
            String retryText = Utils.getString(handler.getContext(), R.string.retry);
            String ignoreText = Utils.getString(handler.getContext(), R.string.ignore);
            final boolean finalIsNok = isNok;
            final boolean finalIsValid = validate;
            handler.question(message, (finalIsNok?retryText:validateText), finalIsNok?ignoreText:null, new PaymentDevice.Result<Boolean>() {
                @Override
                public void run(Boolean result) {
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICOC3_CLICK_INIT_END);
                    // Retry starts a new Initialisation only when the report was not OK; any other
                    // answer, including cancel, runs onEnd.
                    if (finalIsNok && result != null && result) {
                        new Initialisation(handler, caisse);
                    } else {
                        onEnd();
                    }
                }

                @Override
                public void cancel() {
                    onEnd();
                }

                private void onEnd() {
                    if (finalIsValid) {
                        device.successConfiguration();
                    } else {
                        handler.error(getMessageError(handler.getContext(), jc3Resp));
                    }
                }
            });
            // The ELK code has the form "error.response", for example "0.0" after a clean init.
            sendLogsToELK(validate, jc3Resp.getcC3ErrorInt()+"."+jc3Resp.getcResponseCodeInt());
        }

        /**
         * Letters the SDK knows map through C3CardTypes; "1" is mapped here to "UQP" because
         * findType returns nothing for it; anything else gives null.
         */
        private String getTrigram(String letter){
            C3CardTypes cardType = C3CardTypes.findType(letter);
            if(cardType != null){
                return getTrigram(cardType);
            } else {
                if(letter.equals("1")){
                    return "UQP";
                } else {
                    return null;
                }
            }
        }

        /**
         * DCC is reported as "DCC" instead of the enum's own trigram.
         */
        private String getTrigram(C3CardTypes cardTypes){
            if(cardTypes == C3CardTypes.C3_CARDTYPE_DCC){
                return "DCC";
            } else {
                return cardTypes.getTrigram();
            }
        }

    }

    /**
     * Completes the device's connection settings, then asks for the terminal number and starts an
     * Initialisation. Like Initialisation, it starts itself from the constructor.
     */
    private class Configuration extends Task {

        private Configuration(TpeHandler handler, String caisse) {
            super(handler, caisse);
            this.start();
        }

        /**
         * For USB with no companion name, the name is taken from the connection's UsbDevice, or
         * else from the connection device name when getUsbDevice finds a device for it. The
         * connection must be a CheckConnectionUSB for USB devices because of the cast. It always
         * returns true, so onEndProcess never stops early.
         */
        @Override
        protected Object process() {
            if(device.isUSB()){
                if(Utils.isBlank(companionName)){
                    Connection connection = device.getConnection();
                    Connection.CheckConnectionUSB checkConnection    = (Connection.CheckConnectionUSB) connection;
                    if (checkConnection != null) {
                        UsbDevice usbDevice = checkConnection.getDevice();
                        if (usbDevice != null) {
                            companionName = IngenicoDevice.getCompanionName(usbDevice, true);
                        }
                        if (Utils.isBlank(companionName)) {
                            String deviceName = checkConnection.getDeviceName();
                            if (getUsbDevice(handler, deviceName) != null) {
                                companionName = deviceName;
                            }
                        }
                    }
                } else {
                    Log_Dev.d(IngenicoC3.class, "Configuration.process", "Companion already known : " + companionName);
                }
            }
            return true;
        }

        /**
         * Each medium gets a new connection object built from the device's own name and address;
         * Ethernet starts with an empty address, which askInfos then offers to fill.
         */
        @Override
        protected void onEndProcess(Object result) {
            if(result == null) return;

            if (device.isBluetooth() || device.isUSB()) {
                if(device.isBluetooth()){
                    device.setConnection(new Connection.CheckConnectionBluetooth(device.getAddress()));
                }
                if(device.isUSB()){
                    device.setConnection(new Connection.CheckConnectionUSB(device.getName(), device.getAddress()));
                }
                onGetTerminal(handler, caisse);
            } else {//Ethernet
                device.setConnection(new Connection.CheckConnectionEthernet(""));
                onGetTerminal(handler, caisse);
            }
        }

        private void onGetTerminal(TpeHandler handler, String caisse){
            askInfos(handler, () -> new Initialisation(handler, caisse));
        }
    }

    /**
     * A card payment in two steps: an "X" command reads the card (or reuses the pre-read), the
     * card type is checked and aborted when refused, the caller is given a chance to change the
     * amount or credit code through onPrelecture, and a "Y" command carries out the operation. The
     * IPrelecture methods are only meaningful after doCheckCardAcquisition has set
     * cardAcquisition.
     */
    private class Transaction extends Operation implements TpeHandler.IPrelecture {

        protected PaymentOperation paymentOperation;
        protected String ticketID;
        protected String tenderType;
        protected String cmc7;
        protected Boolean microdon;
        protected JC3ApiC3RspnExt cardAcquisition;
        protected List<CardType> acceptedCardTypes;

        private Transaction(TpeHandler handler, PaymentOperation paymentOperation, long montant, Currency devise, String ticketID, String caisse, String tenderType, PaymentDevice.Extra[] extras) {
            super(handler, caisse);
            this.paymentOperation = paymentOperation;
            // The sign is dropped, so the operation letter alone decides the direction.
            this.amount = Math.abs(montant);
            this.currency = devise;
            this.ticketID = ticketID;
            this.tenderType = tenderType;
            this.cmc7 = null;
            this.microdon = false;
            if (extras != null) {
                for (PaymentDevice.Extra extra : extras) {
                    if (extra.key.equals("cmc7")) {
                        cmc7 = (String) extra.value;
                        Log_Dev.d(getClass(), "init", "Set cmc7 : " + cmc7);
                    }
                    if (extra.key.equals("microdon")) {
                        microdon = String.valueOf(extra.value).equals("1");
                        Log_Dev.d(getClass(), "init", "Set microdon : " + microdon);
                    }
                    if (extra.key.equals("acceptedCardTypes")) {
                        // The value must be a List of CardType; the cast is unchecked and a wrong
                        // type fails only when the list is used.
                        acceptedCardTypes = (List<CardType>) extra.value;
                    }
                }
            }
        }

        /**
         * Returns the acquisition failure (a response or a message String) as is, so
         * Operation.start reports it; the transaction runs only after a card passed the check.
         */
        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation", "Lecture carte en cours");
            Object acquisitionError = executeCardAcquisition();
            if (acquisitionError != null) {
                Log_Dev.i(this.getClass(), "doOperation", "Lecture carte erreur");
                return acquisitionError;
            }
            return doTransaction();
        }

        /**
         * Returns null when the terminal reports no error, the response when it reports one, and
         * an error message when there is no response. forceSpecifiqueCard picks the "HX" tender
         * type instead of "HY".
         */
        protected Object executeMicrodon(boolean forceSpecifiqueCard){
            JC3ApiC3CmdeExt cmde = new JC3ApiC3CmdeExt();
            cmde.setcOperation("z");
            cmde.setcTenderType(forceSpecifiqueCard?"HX":"HY");
            cmde.setcOption("6");
            cmde.setcTermNum(getTpvNumber());
            cmde.setcCashNum(caisse);
            cmde.setcCustomerPresent("1");
            JC3ApiC3Rspn result = getC3().processC3Cmde(cmde);
            if (result == null) {
                Log_Dev.i(this.getClass(), "executeMicrodon", "Erreur microdon");
                return getMessageError(handler.getContext(), result);
            } else {
                int error = result.getcC3ErrorInt();
                if (error != 0) {
                    Log_Dev.i(this.getClass(), "executeMicrodon", "Erreur microdon " + error);
                    return result;
                } else {
                    return null;
                }
            }
        }

        /**
         * Uses and clears the pre-read response when one exists, so a pre-read card is never used
         * twice. Returns null only when the card was read and accepted.
         */
        protected Object executeCardAcquisition(){
            String logged = String.valueOf(lastCardAcquisition);
            Log_Dev.i(Transaction.class, "executeCardAcquisition - " + logged);
            JC3ApiC3Rspn acquisitionResult;
            if (lastCardAcquisition != null) {
                acquisitionResult = lastCardAcquisition.response;
                LastCardAcquisition.reset("executeCardAcquisition");
            } else {
                JC3ApiC3CmdeExt cmde = buildCardAcquisitionCommande();
                acquisitionResult = getC3().processC3Cmde(cmde);
            }
            // getMessageError with null gives the error_on_tpe text, returned as a String error.
            if (acquisitionResult == null) {
                Log_Dev.w(this.getClass(), "executeCardAcquisition > erreur uknown");
                return getMessageError(handler.getContext(), acquisitionResult);
            }
            int cardAcquisitionError = acquisitionResult.getcC3ErrorInt();
            if (cardAcquisitionError == 0) {
                JC3ApiC3Rspn checkResult = doCheckCardAcquisition(acquisitionResult);
                if (checkResult != null) {
                    cardAcquisitionError = checkResult.getcC3ErrorInt();
                    // The abort response may report success; it is rewritten to 311/14 so the
                    // caller still sees a refused card, which translateError shows as
                    // error_311_0014.
                    if(cardAcquisitionError == 0){
                        checkResult.setcC3ErrorInt(311);
                        checkResult.setcResponseCodeInt(14);
                    }
                    Log_Dev.w(this.getClass(), "executeCardAcquisition > erreur card check" + cardAcquisitionError);
                    return checkResult;
                }
            } else {
                Log_Dev.w(this.getClass(), "executeCardAcquisition > erreur " + cardAcquisitionError);
                return acquisitionResult;
            }
            return null;
        }

        /**
         * onPrelecture runs before the command is built so changeMontant and addCodeCredit called
         * from it are included in the "Y" command.
         */
        protected JC3ApiC3Rspn doTransaction() {
            Log_Dev.i(this.getClass(), "doOperation", "Prelecture en cours");
            handler.onPrelecture(this);
            Log_Dev.i(this.getClass(), "doOperation", "Transaction en cours");
            JC3ApiC3CmdeExt cmdeExt = buildProcessCommande();
            return getC3().processC3Cmde(cmdeExt);
        }

        /**
         * cardAcquisition is kept as the extended response so getCardType, getNumFid and getDF71
         * can read its extension; a refused card is aborted on the terminal and the abort response
         * returned.
         */
        protected JC3ApiC3Rspn doCheckCardAcquisition(JC3ApiC3Rspn acquisitionResult) {
            cardAcquisition = JC3ApiC3RspnExt.fromC3Rspn(acquisitionResult);
            if (!checkCardAcquisition(cardAcquisition, tenderType)) {
                return getC3().processC3AbortAfterCardAcquisition(getTpvNumber(), caisse);
            }
            Log_Dev.i(this.getClass(), "doCheckCardAcquisition", "Type de carte : " + cardAcquisition.getcCardTypeEnum());
            return null;
        }

        /**
         * buildCommande sets the C/D operation first and it is then replaced by "X"; the tender
         * type keeps the C/D suffix, and no cUserData1 is sent for the read.
         */
        protected JC3ApiC3CmdeExt buildCardAcquisitionCommande() {
            JC3ApiC3CmdeExt cmde = buildCommande(false);
            cmde.setcOperation("X");
            String operation = cmde.getcOperation();
            String tenderType = cmde.getcTenderType();
            Log_Dev.i(IngenicoC3.class, "buildCardAcquisitionCommande", "cOperation : " + operation + " - cTenderType : " + tenderType);
            return cmde;
        }

        /**
         * Unlike the read, the process command carries cUserData1, created once per operation.
         */
        protected JC3ApiC3CmdeExt buildProcessCommande() {
            JC3ApiC3CmdeExt cmde = buildCommande(true);
            cmde.setcOperation("Y");
            String cUserData1 = cmde.getcUserData1();
            Log_Dev.i(IngenicoC3.class, "createCUserData1", "cUserData1 : " + cUserData1);
            return cmde;
        }

        /**
         * Fields common to the read and process commands; cmc7 may be null, and the microdon flag
         * picks the user data 3 value.
         */
        protected JC3ApiC3CmdeExt buildCommande(boolean cUserData) {
            JC3ApiC3CmdeExt cmde = new JC3ApiC3CmdeExt();
            cmde.setcOperation(getCOperation());
            cmde.setcTenderType(getCTenderType());
            cmde.setcTermNum(getTpvNumber());
            cmde.setcCashNum(caisse);
            cmde.setcAmount(formatMontant(amount));
            cmde.setcCustomerPresent("1");
            cmde.setcCurrency(currency.code);
            cmde.setcNumTicket(ticketID);
            cmde.setcCmc7(cmc7);
            cmde.setcUserData1(cUserData ? createCUserData1() : null);
            addCOFAndMicrodon(cmde, microdon);
            return cmde;
        }

        /**
         * Cancellation and credit both send "D"; debit and any other value send "C".
         */
        protected String getCOperation() {
            String cOperation;
            switch (paymentOperation) {
                case ANNULATION:
                case CREDIT:
                    cOperation = "D";
                    break;
                case DEBIT:
                default:
                    cOperation = "C";
            }
            return cOperation;
        }

        /**
         * Example: tenderType null and DEBIT give "0C"; "A" and CREDIT give "AD"; "j" and CREDIT
         * give "0D".
         */
        protected String getCTenderType() {
            String cTenderType = (tenderType != null && !tenderType.equals("j") ? tenderType : "0");
            cTenderType += getCOperation();
            return cTenderType;
        }

        /**
         * For COF and CFE cards, a cancellation first asks the user; a no refuses the card, a yes
         * turns the operation into a credit, and a credit with no cmc7 gets a default credit code.
         * A non-null tenderType must then equal the terminal's card type after trimming, and that
         * decides the result. Otherwise a card mapped to a type outside acceptedCardTypes is
         * refused (a null mapping is refused too, none is allowed). Finally PSD and GAX cards are
         * always refused on this path.
         */
        protected boolean checkCardAcquisition(JC3ApiC3Rspn acquisitionResult, String tenderType) {
            C3CardTypes cardType = acquisitionResult.getcCardTypeEnum();
            if (cardType == C3CardTypes.C3_CARDTYPE_COF || cardType == C3CardTypes.C3_CARDTYPE_CFE) {
                if (paymentOperation == PaymentOperation.ANNULATION){
                    // The question is answered on another thread; this thread waits until the lock
                    // is released with the answer, and cancel counts as no.
                    Boolean remboursementCredit = LockableObject.start(new LockableObject.ILocked<Boolean>() {
                        @Override
                        public void run(final LockableObject<Boolean> lockTask) {
                            handler.question("Procéder à un remboursement sur la carte COFINOGA ?", "OUI", "NON", new PaymentDevice.Result<Boolean>() {
                                @Override
                                public void run(Boolean accept) {
                                    lockTask.release(accept != null && accept);
                                }

                                @Override
                                public void cancel() {
                                    lockTask.release(false);
                                }
                            });
                        }
                    });
                    if(!remboursementCredit) return false;
                    paymentOperation = PaymentOperation.CREDIT;
                }
                if (paymentOperation == PaymentOperation.CREDIT && Utils.isBlank(cmc7)) {
                    Log_Dev.i(this.getClass(), "checkCardAcquisition", "Il n'y a pas de cmc7 pour le credit COF");
                    cmc7 = RCTpe.buildCodeCreditCofinoga("7311", "COMPTANT");
                }
            }
            if (tenderType != null) {
                return tenderType.trim().equals(acquisitionResult.getcCardType().trim());
            } else if (acceptedCardTypes != null) {
                String extension = "";
                CardType cardType2 = trigramToCardType(extension , cardType);
                Log_Dev.i(IngenicoC3.class, "checkCardAcquisition", "C3CardType : " + String.valueOf(cardType) + " - CardType : " + String.valueOf(cardType2));
                if (cardType2 != CardType.none && !acceptedCardTypes.contains(cardType2)) {
                    return false;
                }
            }
            return cardType != C3CardTypes.C3_CARDTYPE_PSD && cardType != C3CardTypes.C3_CARDTYPE_GAX;
        }

        /**
         * The trimmed folder number is kept so paramsFromC3Resp can compare it with the option the
         * terminal applied; the credit code itself is built from the untrimmed value.
         */
        @Override
        public void addCodeCredit(String numeroDossier, String libelle) {
            refCodeCredit = numeroDossier.trim();
            String cmc7 = RCTpe.buildCodeCreditCofinoga(numeroDossier, libelle);
            log("addCodeCredit", "'" + cmc7 + "'");
            this.cmc7 = cmc7;
        }

        /**
         * Unlike the constructor this keeps the sign, but formatMontant drops it when the command
         * is built.
         */
        @Override
        public void changeMontant(long montant) {
            log("changeMontant", "'" + montant + "'");
            this.amount = montant;
        }

        @Override
        public CardType getCardType(){
            String extension = cardAcquisition.getcExtension();
            C3CardTypes cardTypes = cardAcquisition.getcCardTypeEnum();
            return trigramToCardType(extension, cardTypes);
        }

        /**
         * Only cofinoga cards carry a loyalty number, read from tag 72 of the card extension;
         * other cards give null.
         */
        @Override
        public String getNumFid() {
            if (getCardType() == CardType.cofinoga) {
                String extension = cardAcquisition.getcExtension();
                return PaymentDevice.getDF("72", extension);
            } else {
                return null;
            }
        }

        @Override
        public String getDF71() {
            if (getCardType() == CardType.cofinoga) {
                String extension = cardAcquisition.getcExtension();
                return PaymentDevice.getDF("71", extension);
            } else {
                return null;
            }
        }
    }

    /**
     * The 1001 listes check runs first and wins over the card type. A null type gives null, and
     * any type not listed, such as C3_CARDTYPE_COF, gives CardType.none.
     */
    private CardType trigramToCardType(String extension, C3CardTypes cTypeEnum) {
        if (is1001Listes(extension)) {
            return CardType.m1l;
        } else if (cTypeEnum == null) {
            return null;
        } else {
            switch (cTypeEnum) {
                case C3_CARDTYPE_DCC:
                    return CardType.fintrax_dcc;
                case C3_CARDTYPE_SSC:
                    return CardType.cless;
                case C3_CARDTYPE_CFE:
                    return CardType.cofinoga;
                case C3_CARDTYPE_EMV:
                    return CardType.cb;
                case C3_CARDTYPE_AME:
                    return CardType.amex;
                case C3_CARDTYPE_AMS:
                    return CardType.amex_cless;
                case C3_CARDTYPE_PSD:
                    return CardType.psd;
                case C3_CARDTYPE_CUP:
                case C3_CARDTYPE_CUI:
                    return CardType.cup;
                case C3_CARDTYPE_JCE:
                    return CardType.jcb;
                case C3_CARDTYPE_DCF:
                    return CardType.diners;
                case C3_CARDTYPE_CNS:
                case C3_CARDTYPE_CNX:
                    return CardType.conecs;
                case C3_CARDTYPE_ACP:
                    return CardType.illicado;
                case C3_CARDTYPE_GAX:
                    return CardType.gax;
            }
        }
        return CardType.none;
    }

    /**
     * The card is treated as 1001 listes when tag C1 inside the raw zfo tag of the extension
     * equals "LPCM1L".
     */
    public static boolean is1001Listes(String extension){
        String f = PaymentDevice.getValueOfTag("C1", PaymentDevice.getRawValueOfTag("zfo", extension));
        boolean result = f.equals("LPCM1L");
        Log_Dev.i(IngenicoC3.class, "is1001Listes", "Result : " + result + " - cExtension : " + extension);
        return result;
    }

    /**
     * Base of all terminal operations. The constructor prepares the config directory and SDK
     * parameters; start runs the operation on a worker thread and reports through the handler.
     * Subclasses only implement doOperation and may override the result and print hooks.
     */
    private abstract class Operation {
        protected TpeHandler handler;
        protected String caisse;
        private JC3Interface c3;
        private String cUserData1 = null;
        protected String refCodeCredit;
        protected long amount = 0;
        protected Currency currency = Currency.EUR;


        private Operation(TpeHandler handler, String caisse) {
            createC3ConfigDir();
            try {
                initC3Params();
            } catch (Exception e){
                e.printStackTrace();
                handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + " : " + e.getMessage());
                return;
            }
            this.handler = handler;
            // OperationAbort passes null, and a plain TpeHandler is used so the reporting code
            // always has a handler.
            if (this.handler == null) {
                this.handler = new TpeHandler();
            }
            this.caisse = formatCaisse(caisse);
        }

        /**
         * The interface is fetched once per operation, but the parameters are pushed again on
         * every call because another operation may have replaced them on the shared interface.
         */
        protected JC3Interface getC3() {
            if (c3 == null) {
                c3 = IngenicoC3.this.getC3(handler);
            }
            c3.setParams(c3params);
            return c3;
        }

        /**
         * Activation failure leaves result null. Dispatch: null gives cant_connect, a String is
         * shown as the error, any other non-response type gives error_occur, and each of these is
         * sent to ELK as a failure; a JC3 response is copied into the result and then reported by
         * doOnPostExecute.
         */
        public void start(){
            Utils.ThreadUtils.createAndStart(this.getClass(), "start", new Runnable() {
                @Override
                public void run() {
                    Object result = null;
                    ResultActivateCompanion ac = activateCompanion();
                    if(!ac.success){
                        handler.error(ac.getError(handler.getContext()));
                    } else {
                        result = safeDoOperation();
                    }
                    if(result == null){
                        handler.error(Utils.getString(handler.getContext(), R.string.config_tpe_cant_connect));
                        sendLogsToELK(false, "null");
                    } else if(result instanceof String){
                        handler.error(result.toString());
                        sendLogsToELK(false, result.toString()+"");
                    } else if(!(result instanceof JC3ApiC3Rspn)){
                        handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + "("+result.toString()+")");
                        sendLogsToELK(false, result.toString());
                    } else {
                        JC3ApiC3Rspn jc3Resp = (JC3ApiC3Rspn) result;

                        fillTransactionResultWithExtras(jc3Resp);
                        doOnPostExecute(jc3Resp);
                    }
                }
            });

        }

        /**
         * The c3config is rewritten before every operation so terminal number and axis changes
         * apply at once; exceptions become their message so the caller reports them as a String.
         */
        private Object safeDoOperation(){
            try {
                if(configureC3Config()){
                    return doOperation();
                } else {
                    return Utils.getString(handler.getContext(), R.string.error_occur) + " (c3Config)";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        protected abstract Object doOperation();

        /**
         * Fills the handler's OperationResult from a response. The amount comes from the
         * operation, not the response, with a donation amount above zero added to it. The payment
         * ID is taken from the SDK, or else from the zcb tag of the extension tried with three
         * parsers in turn. Loyalty number and DF71 come from tags 72 and 71 for CFE cards,
         * otherwise the card number. The client ticket is printed only when isPrintActivated is
         * true; the merchant ticket is always passed through printTicketMerchant. getcPan must not
         * be null because it is trimmed.
         */
        public void fillTransactionResultWithExtras(JC3ApiC3Rspn result) {
            if (result == null) {
                log("fillTransactionResultWithExtras", "result null");
            } else {
                OperationResult res = handler.getResult();

                log("fillTransactionResultWithExtras");
                boolean cofinoga = result.getcCardTypeEnum() == JC3ApiConstants.C3CardTypes.C3_CARDTYPE_CFE;

                try {
                    BigDecimal montant = PaymentDevice.montantFromMontantC3(amount, currency);
                    res.setMontant(montant);
                } catch (Exception e) {
                    res.setMontant(BigDecimal.ZERO);
                }
                res.setNumeroCarte(result.getcPan().trim());
                res.setNumeroOperation(result.getcNumDossier());

                Map<String, String> params = paramsFromC3Resp(result);
                res.addExtras(params);

                String cExtension = "";
                if ((result) instanceof JC3ApiC3RspnExt) {
                    cExtension = ((JC3ApiC3RspnExt) result).getcExtension();
                }
                C3CardTypes cTypeEnum = result.getcCardTypeEnum();

                CardType cardType = trigramToCardType(cExtension, cTypeEnum);

                res.setCardType(cardType);

                Log_Dev.i(IngenicoC3.class, "fillTransactionResultWithExtras", "Terminal detected card " + String.valueOf(cardType) + " (" + cTypeEnum + ")");

                res.setTransactionsOffline(JC3ApiUtils.parseSendOfflineTransactionsResponse(result.getcUserData2()));

                if (result instanceof JC3ApiC3RspnExt) {
                    String paymentID = ((JC3ApiC3RspnExt) result).getPaymentID();
                    if(Utils.isBlank(paymentID)){
                        paymentID = PaymentDevice.getRawValueOfTagNew("zcb", cExtension);
                        if(Utils.isBlank(paymentID)) {
                            paymentID = PaymentDevice.getRawValueOfTag("zcb", cExtension);
                        }
                        if(Utils.isBlank(paymentID)) {
                            paymentID = PaymentDevice.getValueOfTag("zcb", cExtension);
                        }
                        Log_Dev.w(IngenicoC3.class, "fillTransactionResultWithExtras", "PaymentID not found by SDK. Found in cExtension : " + paymentID + " (" + cExtension + ")");
                    }
                    res.addExtra("TransactionID", paymentID);
                    res.setNumeroFidelite(cofinoga ? PaymentDevice.getDF("72", cExtension) : result.getcPan().trim());
                    res.setDF71(cofinoga ? PaymentDevice.getDF("71", cExtension) : result.getcPan().trim());

                    if (cardType == CardType.gax) {
                        res.setGaxCode(cExtension);
                        res.setGaxType(PaymentDevice.getRawValueOfTagNew("zgi", cExtension));
                    }
                    String rawMontantDon = PaymentDevice.getRawValueOfTagNew("zdw", cExtension);
                    try {
                        BigDecimal montantDon = PaymentDevice.montantFromMontantC3(rawMontantDon, currency);
                        if (montantDon.compareTo(BigDecimal.ZERO) > 0) {
                            res.setMontantDon(montantDon);
                            res.setMontant(res.getMontant().add(montantDon));
                        }
                    } catch (Exception ignored) {}


                    String merchantNumber = PaymentDevice.getRawValueOfTagNew("zdn", cExtension);
                    if(!Utils.isBlank(merchantNumber)){
                        res.addExtra("merchant_number", merchantNumber);
                    }
                } else {
                    Log_Dev.w(IngenicoC3.class, "fillTransactionResultWithExtras", "PaymentID not found by SDK. Result is not of type JC3ApiC3RspnExt");
                }
                String ticketClient = result.getCustomerTicket();
                if (!Utils.isBlank(ticketClient)) {
                    Log_Dev.i(IngenicoC3.class, "ticketClient", ticketClient);
                    if (isPrintActivated()) {
                        ticketClient = RCTpe.printTicketClient(ticketClient);
                        res.setTicketClient(ticketClient);
                    } else {
                        res.setTicketClient(ticketClient);
                    }
                }
                String ticketMarchand = result.getMerchantTicket();
                if (!Utils.isBlank(ticketMarchand)) {
                    Log_Dev.i(IngenicoC3.class, "ticketCommercant", ticketMarchand);
                    String sigAsked = result.getcSignatureDemande();
                    String sigRsp = res.getSignature();
                    // Only a signature request of "0" with no captured signature gives false; e.g.
                    // a request of "1" gives true and the merchant ticket is built with amount,
                    // currency and card type.
                    boolean signatureApresent = !("0".equals(sigAsked) && (sigRsp == null || sigRsp.isEmpty()));
                    if (signatureApresent) {
                        ticketMarchand = RCTpe.printTicketMerchant(ticketMarchand, amount, currency, res.getCardType());
                        res.setTicketMerchant(ticketMarchand);
                        Log_Dev.i(IngenicoC3.class, "fillTransactionResultWithExtras", "Impression ticket commerçant avec QRCode");
                    } else {
                        res.setTicketMerchant(RCTpe.printTicketMerchant(ticketMarchand));
                        Log_Dev.i(IngenicoC3.class, "fillTransactionResultWithExtras", "Impression ticket commerçant sans QRCode (isSignaturePresente = " + signatureApresent + ")");
                    }
                }
            }
        }

        /**
         * Copies the raw response fields into the extras. Error responses also get c3Error and
         * responseCode, which getControleCheque reads. On success with a credit code set, a
         * warning is logged when the terminal applied no option or another one.
         */
        public Map<String, String> paramsFromC3Resp(JC3ApiC3Rspn result) {
            Map<String, String> params = new HashMap<>();
            params.put("cAmount", result.getcAmount());
            params.put("cAmount2", result.getcAmount2());
            params.put("cNumAuto", result.getcNumAuto());
            params.put("cCondSaisie", result.getcCondSaisie());
            params.put("cPan", result.getcPan());
            params.put("cDateFinValidite", result.getcDateFinValidite());
            params.put("cTypeForcage", result.getcTypeForcage());
            params.put("cCardType", result.getcCardType());
            params.put("cSSCarte", result.getcSSCarte());
            params.put("cDateTrns", result.getcDateTrns());
            params.put("cHeureTrns", result.getcHeureTrns());
            params.put("cNumDossier", result.getcNumDossier());
            params.put("cUserData1", result.getcUserData1());
            params.put("cUserData2", result.getcUserData2());
            params.put("cCmc7", result.getcCmc7());
            params.put("cAxis", result.getcAxis());
            String cOptionChoix = result.getcOptionChoisie();
            params.put("cOptionChoisie", cOptionChoix);
            params.put("cOptionLibelle", result.getcOptionLibelle());
            if (result instanceof JC3ApiC3RspnExt) {
                JC3ApiC3RspnExt res2 = (JC3ApiC3RspnExt) result;
                String cExtension = res2.getcExtension();
                params.put("cExtension", cExtension);
                params.put("cPaymentID", res2.getcExtensionPaymentID());
            }
            if (result.getcC3ErrorInt() != 0) {
                params.put("c3Error", String.valueOf(result.getcC3ErrorInt()));
                params.put("responseCode", result.getcResponseCodeStr());
            } else if (!Utils.isBlank(refCodeCredit)) {
                if (Utils.isBlank(cOptionChoix.trim())) {
                    Log_Dev.w(IngenicoC3.class, "paramsFromC3Resp", "Le code crédit " + refCodeCredit + " n'a pas été appliqué. (cOptionChoisie vide)");
                } else if (!refCodeCredit.equals(cOptionChoix.trim())){
                    Log_Dev.w(IngenicoC3.class, "paramsFromC3Resp", "Un autre code crédit que " + refCodeCredit + " a été appliqué. (cOptionChoisie : "+cOptionChoix+")");
                }
            }

            try {
                log("paramsFromC3Resp", Utils.JSONUtils.mapToJSON(params).toString());
            } catch (Exception e){
                log("paramsFromC3Resp", e.getMessage());
            }
            return params;
        }

        /**
         * Success means a C3 error of 0; the ELK code is "error.response", e.g. "311.14".
         */
        protected void doOnPostExecute(JC3ApiC3Rspn result) {
            boolean success = result.getcC3ErrorInt() == 0;
            if (success) {
                handler.success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
            } else {
                handler.error(getMessageError(handler.getContext(), result));
            }
            sendLogsToELK(success, result.getcC3ErrorInt() + "." + result.getcResponseCodeInt());
        }

        /**
         * Hook for subclasses; consultation and cheque control return false so the client ticket
         * is stored without printing.
         */
        protected boolean isPrintActivated() {
            return true;
        }

        /**
         * The two user data 3 constants differ in a single character, chosen by the microdon flag.
         * The FFU type and TLV length are set in both cases.
         */
        protected void addCOFAndMicrodon(JC3ApiC3CmdeExt cmd, boolean microdon){
            if(microdon){
                Log_Dev.i(getClass(), "addCOFAndMicrodon", "Microdon actif");
                cmd.setUserData3("051zdx010zgd0201zfo33zfp06[DF72]zfp17DF71[09GRANDSMAG]");
            } else {
                Log_Dev.i(getClass(), "addCOFAndMicrodon", "Microdon inactif");
                cmd.setUserData3("051zdx011zgd0201zfo33zfp06[DF72]zfp17DF71[09GRANDSMAG]");
            }
            cmd.setcFfuType("^");
            cmd.setcTlvLength("00");
        }

        /**
         * Built once per operation and then reused, so a retried command within the same operation
         * sends the same value. It is the four-digit cash register reference, 13-digit millisecond
         * time and six-digit counter, padded with "0", followed by the contre-marque; a reference
         * of "12" and counter 7 give "0012", the time, "000007", then the contre-marque.
         */
        protected String createCUserData1() {
            if (cUserData1 == null) {
                String ref_ingenico = Utils.StringUtils.leftPad(RCTpe.getCaisseRefInterne(), 4, "0");
                String timeMillis = Utils.StringUtils.leftPad(String.valueOf(System.currentTimeMillis()), 13, "0");
                String compteur = Utils.StringUtils.leftPad(String.valueOf(COMPTEUR++), 6, "0");
                String contre_marque = RCTpe.getContreMarque();

                cUserData1 = ref_ingenico + timeMillis + compteur + contre_marque;
                Log_Dev.i(IngenicoC3.class, "createCUserData1", cUserData1);
            }
            return cUserData1;
        }
    }

    /**
     * A dematerialised card payment: no card read, the barcode is sent as the PAN with reader type
     * "1" in a single command. The operation letter stays the C/D value from buildCommande, and
     * tender type "j" is sent as "0" plus that letter.
     */
    private class OperationProsodieDemat extends Transaction {

        private String codeBarre;

        private OperationProsodieDemat(TpeHandler handler, PaymentOperation paymentOperation, long montant, String ticketID, String caisse, String glisse, PaymentDevice.Extra[] extras) {
            super(handler, paymentOperation, montant, Currency.EUR, ticketID, caisse, "j", extras);
            this.codeBarre = glisse;
        }

        @Override
        protected JC3ApiC3CmdeExt buildProcessCommande() {
            JC3ApiC3CmdeExt cmde = buildCommande(true);
            cmde.setcReaderType("1");
            cmde.setcPan(codeBarre);
            return cmde;
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            JC3ApiC3CmdeExt cmde = buildProcessCommande();
            return getC3().processC3Cmde(cmde);
        }
    }

    /**
     * A QR-code wallet payment with no card read. Debit sends the QR code; refund and cancellation
     * send the code together with idUnique.
     */
    private class TransactionAlipayWeChat extends Transaction {

        private String codeBarre;
        private String idUnique;

        private TransactionAlipayWeChat(TpeHandler handler, PaymentOperation paymentOperation, long amount,
                                        Currency currency, String ticketID, String caisse, String glisse, String idUnique) {
            super(handler, paymentOperation, amount, currency, ticketID, caisse, null, null);
            this.codeBarre = glisse;
            this.idUnique = idUnique;
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            JC3ApiC3Rspn result;
            if (Utils.isBlank(codeBarre))
                return paymentOperation == PaymentOperation.DEBIT ? "QRCode manquant" : "Numéro dossier manquant";
            String cUserData1 = createCUserData1();
            if (paymentOperation == PaymentOperation.DEBIT) {
                result = getC3().processC3VasQRCodeWalletDebit(getTpvNumber(), caisse, amount, currency.code, ticketID, codeBarre, cUserData1, null);
            } else if (paymentOperation == PaymentOperation.CREDIT) {
                result = getC3().processC3VasQRCodeWalletRefund(getTpvNumber(), caisse, amount, currency.code, ticketID, codeBarre, idUnique, cUserData1, null);
            } else if (paymentOperation == PaymentOperation.ANNULATION) {
                result = getC3().processC3VasQRCodeWalletCancellation(getTpvNumber(), caisse, amount, currency.code, ticketID, codeBarre, idUnique, cUserData1, null);
            } else {
                result = null;
            }
            return result;
        }

        /**
         * The scanned code is recorded only for a debit, before the common extras are filled.
         */
        @Override
        public void fillTransactionResultWithExtras(JC3ApiC3Rspn result) {
            if (paymentOperation == PaymentOperation.DEBIT){
                handler.getResult().addExtra("valeur_saisie", codeBarre);
            }
            super.fillTransactionResultWithExtras(result);
        }
    }

    /**
     * Activates a gift box by credit: the process command carries a fixed PAN and expiry and an
     * FFU built from the box's EAN13 and number.
     */
    private class OperationProsodieActivationCoffretCadeau extends OperationProsodieActivation {

        private final String CFR_EAN13;
        private final String CFR_NUM;

        private OperationProsodieActivationCoffretCadeau(TpeHandler handler, long amount, String ticketID, String caisse, String CFR_ENA13, String CFR_NUM) {
            super(handler, PaymentOperation.CREDIT, amount, ticketID, caisse, false);
            CFR_EAN13 = CFR_ENA13;
            this.CFR_NUM = CFR_NUM;
        }

        /**
         * FFU example: EAN13 "E" and number "N" give "01E|06N".
         */
        @Override
        protected void setC3cmdeParams(JC3ApiC3Cmde cmde) {
            cmde.setcReaderType("1");
            cmde.setcPan("6087950099999999991");
            cmde.setcDateFinValidite("4912");
            String ffu = "01" + CFR_EAN13 + "|06" + CFR_NUM;
            cmde.setFFU(ffu);
        }

        /**
         * Switches the shared parameters to non-extended mode before building a plain command; the
         * next Operation constructor restores extended mode through initC3Params.
         */
        @Override
        protected JC3ApiC3Cmde createC3Cmd() {
            c3params.setC3ApiExtended(false);
            return new JC3ApiC3Cmde();
        }

        /**
         * Goes straight to the credit command, with no card read.
         */
        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            return doTransaction();
        }
    }

    /**
     * Card activation for prepaid products. Credit and cancellation skip the card read. Credit
     * sends a "k" command with tender type "A", and subclasses choose the command class and its
     * reader fields.
     */
    private abstract class OperationProsodieActivation extends Transaction {

        protected boolean tryCreditAfter;

        private OperationProsodieActivation(TpeHandler handler, PaymentOperation paymentOperation, long montant, String ticketID, String caisse, boolean tryCreditAfter) {
            super(handler, paymentOperation, montant, Currency.EUR, ticketID, caisse, "A", null);
            this.tryCreditAfter = tryCreditAfter;
        }

        /**
         * Always "j" plus the operation letter, whatever tenderType holds, e.g. "jD" for a credit.
         */
        @Override
        protected String getCTenderType() {
            String cTenderType = "j";
            cTenderType += getCOperation();
            return cTenderType;
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            if (paymentOperation == PaymentOperation.ANNULATION || paymentOperation == PaymentOperation.CREDIT) {
                return doTransaction();
            } else {
                return super.doOperation();
            }
        }

        /**
         * The card type is compared with "j"; a refused card also clears any pending pre-read
         * before the abort.
         */
        @Override
        protected JC3ApiC3Rspn doCheckCardAcquisition(JC3ApiC3Rspn acquisitionResult) {
            cardAcquisition = JC3ApiC3RspnExt.fromC3Rspn(acquisitionResult);
            if (!checkCardAcquisition(cardAcquisition, "j")) {
                LastCardAcquisition.reset("doCheckCardAcquisition");
                return getC3().processC3AbortAfterCardAcquisition(getTpvNumber(), caisse);
            } else return null;
        }

        @Override
        protected JC3ApiC3Rspn doTransaction() {
            if (paymentOperation == PaymentOperation.CREDIT) {
                JC3ApiC3Cmde cmde = createC3Cmd();
                cmde.setcAmount(formatMontant(amount));
                cmde.setcCurrency(currency.code);
                cmde.setcOperation("k");
                cmde.setcTenderType("A");
                cmde.setcCustomerPresent("1");
                cmde.setcTermNum(getTpvNumber());
                cmde.setcCashNum(caisse);
                cmde.setcUserData1(createCUserData1());

                setC3cmdeParams(cmde);
                JC3ApiC3Rspn result = getC3().processC3Cmde(cmde);
                // Only an extended error response triggers the second attempt: "Rechargement" is
                // shown and the standard command is sent, whose result replaces the first one.
                if (tryCreditAfter && result != null) {
                    if (result instanceof JC3ApiC3RspnExt) {
                        if (result.getcC3ErrorInt() != 0) {
                            handler.displayMessage("Rechargement");
                            tenderType = "j";
                            JC3ApiC3CmdeExt cmde2 = buildCommande(true);
                            result = getC3().processC3Cmde(cmde2);
                        }
                    }
                }
                return result;
            } else {
                handler.displayMessage("Crédit");
                tenderType = "j";
                JC3ApiC3CmdeExt cmde2 = buildCommande(true);
                return getC3().processC3Cmde(cmde2);
            }
        }

        protected abstract JC3ApiC3Cmde createC3Cmd();

        protected abstract void setC3cmdeParams(JC3ApiC3Cmde cmde);
    }

    /**
     * Credits a card: reader type "0" by default, or "1" with the PAN when a card was read and has
     * a non-blank PAN; on the direct credit path no card has been read, so "0" is sent.
     */
    private class OperationProsodieActivationCarte extends OperationProsodieActivation {

        private OperationProsodieActivationCarte(TpeHandler handler, PaymentOperation paymentOperation, long montant, String ticketID, String caisse, boolean tryCreditAfter) {
            super(handler, paymentOperation, montant, ticketID, caisse, tryCreditAfter);
        }

        @Override
        protected JC3ApiC3Cmde createC3Cmd() {
            return new JC3ApiC3CmdeExt();
        }

        @Override
        protected void setC3cmdeParams(JC3ApiC3Cmde cmde) {
            cmde.setcReaderType("0");
            String pan;
            if (cardAcquisition != null) {
                if (!Utils.isBlank(pan = cardAcquisition.getcPan())) {
                    cmde.setcReaderType("1");
                    cmde.setcPan(pan);
                }
            }
        }
    }

    /**
     * Consultation of a card by a "k" command with tender type "C"; a barcode is sent as the PAN
     * with reader type "1", otherwise the terminal reads the card with reader type "0".
     */
    private class OperationProsodieConsultation extends Operation {

        private String codeBarre;

        private OperationProsodieConsultation(TpeHandler handler, String caisse, String glisse) {
            super(handler, caisse);

            this.codeBarre = glisse;
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            JC3ApiC3CmdeExt cmde = new JC3ApiC3CmdeExt();
            cmde.setcOperation("k");
            cmde.setcTenderType("C");
            cmde.setcCustomerPresent("1");
            cmde.setcTermNum(getTpvNumber());
            cmde.setcCashNum(caisse);
            cmde.setcUserData1(createCUserData1());
            if (!Utils.isBlank(codeBarre)) {
                cmde.setcReaderType("1");
                cmde.setcPan(codeBarre);
            } else {
                cmde.setcReaderType("0");
            }
            return getC3().processC3Cmde(cmde);
        }

        @Override
        protected boolean isPrintActivated() {
            return false;
        }
    }

    /**
     * Reads a card ahead of the transaction and, unless told to abort, keeps the response in
     * lastCardAcquisition for the next Transaction.
     */
    private class OperationPrelecture extends Operation {

        private boolean abordAfter;
        private PaymentDevice.TenderType tenderType;

        private OperationPrelecture(TpeHandler handler, String caisse, boolean aborForce, PaymentDevice.TenderType tenderType) {
            super(handler, caisse);
            this.abordAfter = aborForce;
            this.tenderType = tenderType;
        }

        @Override
        protected Object doOperation(){
            Log_Dev.i(this.getClass(), "doOperation");
            // The tender type and reader type carry a trailing space ("9 " for GAX, "0 "
            // otherwise), and no cUserData1 is sent for a pre-read.
            JC3ApiC3CmdeExt cmde = new JC3ApiC3CmdeExt();
            cmde.setcOperation("X");
            cmde.setcTenderType(getTenderType());
            cmde.setcReaderType("0 ");
            cmde.setcCustomerPresent("1");
            cmde.setcTermNum(getTpvNumber());
            cmde.setcCashNum(caisse);

            Log_Dev.i(this.getClass(), "createCUserData1", "Pas de cUserData1 pour pré-lecture");
            addCOFAndMicrodon(cmde, false);
            Object rspn = getC3().processC3Cmde(cmde);
            JC3ApiC3RspnExt crr = (JC3ApiC3RspnExt) rspn;
            // Set before the response is checked, so a failed read also leaves the abort pending
            // for abortAfterCardAcquisition.
            IngenicoC3.this.needToAbort = true;
            if (rspn != null) {
                int tError = crr.getcC3ErrorInt();
                if (tError == 0) {
                    C3CardTypes cardTypeValided = crr.getcCardTypeEnum();

                    // tenderType must report a match for the card type the terminal read;
                    // otherwise the read is aborted and a String error is returned.
                    boolean wrongCardType = !tenderType.matches(cardTypeValided);

                    if (abordAfter || wrongCardType) {
                        IngenicoC3.this.needToAbort = false;
                        getC3().processC3AbortAfterCardAcquisition(getTpvNumber(), caisse);
                        if(wrongCardType){
                            rspn = "Erreur type de carte.";
                        }
                    } else {
                        // Only a successful read that is neither forced to abort nor of the wrong
                        // type is kept; needToAbort stays true so abortAfterCardAcquisition can
                        // still release it.
                        lastCardAcquisition = new LastCardAcquisition(crr);
                        String logged = String.valueOf(lastCardAcquisition);
                        Log_Dev.i(IngenicoC3.class, "OperationPrelecture.doOperation", "SET du lastCardAcquisition : " + logged);
                    }
                }
            }
            return rspn;
        }

        private String getTenderType(){
            switch (tenderType){
                case GAX: return "9 ";
                default: return "0 ";
            }
        }
    }

    /**
     * Cheque control: the cmc7 is rebuilt into track form by rebuildPisteCheque and sent with an
     * extra zdx tag in a cheque debit request. getControleCheque turns the result into OK, KO or
     * DEGRADE.
     */
    private class OperationControleCheque extends Operation {

        private String cmc7;
        private long montantC3;
        private Currency currency;

        private OperationControleCheque(TpeHandler handler, String cmc7, long montantC3, Currency currency, String caisse) {
            super(handler, caisse);
            this.cmc7 = cmc7;
            this.montantC3 = montantC3;
            this.currency = currency;
        }

        @Override
        protected Object doOperation(){
            Log_Dev.i(this.getClass(), "doOperation");
            cmc7 = rebuildPisteCheque(cmc7);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("zdx", "1");
            getC3().setAdditionalTags(params);
            return getC3().processC3ChequeDebit(getTpvNumber(), caisse, montantC3, currency.code, cmc7, createCUserData1(), null);
        }

        @Override
        protected boolean isPrintActivated() {
            return false;
        }
    }

    /**
     * Aborts a pending card read with no user handler; the pre-read is cleared before the command
     * so it cannot be reused even if the abort fails.
     */
    private class OperationAbort extends Operation {

        private OperationAbort(String caisse) {
            super(null, caisse);
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            LastCardAcquisition.reset("doOperation");
            return getC3().processC3AbortAfterCardAcquisition(getTpvNumber(), caisse);
        }
    }

    /**
     * Asks the terminal to call its management server for the configured terminal number.
     */
    private class OperationCallTMS extends Operation {
        private OperationCallTMS(TpeHandler handler, String caisse) {
            super(handler, caisse);
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            return getC3().processC3CallTMS(getTpvNumber());
        }
    }

    /**
     * Asks the terminal how many offline transactions it holds.
     */
    private class OperationTransactionOffline extends Operation {
        private OperationTransactionOffline(TpeHandler handler, String caisse) {
            super(handler, caisse);
        }

        @Override
        protected Object doOperation() {
            Log_Dev.i(this.getClass(), "doOperation");
            return getC3().processC3GetNumOfOfflineTransactions(getTpvNumber());
        }
    }

    /**
     * Runs the terminal self test. Unlike Initialisation it does not start itself; executeAutoTest
     * calls start.
     */
    private class AutoTest extends Task {

        private AutoTest(TpeHandler handler, String caisse) {
            super(handler, caisse);
            handler.displayMessage(R.string.config_tpe_connexion);
        }

        @Override
        protected Object process() {
            try {
                createC3ConfigDir();
                try {
                    initC3Params();
                } catch (Exception e) {
                    handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + " : " + e.getMessage());
                    return null;
                }
                if (!configureC3Config()) {
                    handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + " (c3Config)");
                    return null;
                } else {
                    return getC3(handler).processC3AutoTest(getTpvNumber(), caisse);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Only an extended response is accepted as a result; a plain response is reported with
         * error_occur.
         */
        @Override
        protected void onEndProcess(Object result) {
            if (result == null) {
                handler.error(Utils.getString(handler.getContext(), R.string.config_tpe_cant_connect));
            } else if (result instanceof String) {
                handler.error(result.toString());
            } else if (!(result instanceof JC3ApiC3RspnExt)) {
                handler.error(Utils.getString(handler.getContext(), R.string.error_occur) + "(" + result.toString() + ")");
            } else {
                JC3ApiC3RspnExt jc3Resp = (JC3ApiC3RspnExt) result;
                if (jc3Resp.getcC3ErrorInt() == 0) {
                    handler.success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                } else {
                    handler.error(getMessageError(handler.getContext(), jc3Resp));
                }
            }
        }
    }

    /**
     * Makes sure a default c3config exists, then writes the effective one. In file mode the stored
     * lines get the terminal number and are saved as they are. In field mode the existing file is
     * read only as a check and the classpath template is rewritten instead. Returns false on a
     * null path, a failed default creation, an unreadable file or a failed save.
     */
    public boolean configureC3Config() {
        log("configureC3Config", "c3config : ");
        String path = getC3ConfigDir();
        if(path == null){
            log("configureC3Config", "Error create default c3Config : path null");
            return false;
        }
        if (!JC3ApiUtilsAndroid.createAndroidDefaultC3Config(path, "c3driver", getLogger())) {
            log("configureC3Config", "Error create default c3Config");
            return false;
        }
        ConfigMonetiqueIngenicoC3 configMonetique = getConfigMonetique();

        if(configMonetique.useConfigFile()){
            try {
                // The number is written into the stored lines by setTpvNumber, so the saved file
                // carries the current terminal number.
                setTpvNumber(tpvNumber);
                return JC3ApiUtils.saveC3Config(path, configMonetique.c3config, getLogger());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            List<String> c3config = new ArrayList<>();
            // The list is filled only to confirm the file can be read; it is then replaced by the
            // template lines.
            if (JC3ApiUtils.readC3ConfigList(path, c3config, getLogger())) {
                try {
                    long now = System.currentTimeMillis();
                    InputStream configStream = getClass().getResourceAsStream(C3_CONFIG_FILE);
                    try {
                        c3config = IOUtils.readLines(configStream, "UTF-8");
                    } finally {
                        IOUtils.closeQuietly(configStream);
                    }
                    long time = System.currentTimeMillis() - now;
                    if (time > 1000) {
                        log("readLines a mis : " + time + "ms");
                    }
                    boolean tpvNumberAdd = true;
                    boolean axisCom2Add = true;
                    // AXIS_COM and AXIS_COM2 get the field values, TPV_NUMBER lines get the field
                    // value, and REPOS_2 gets the current date only in debug builds. A template
                    // with no AXIS_COM2 or TPV_NUMBER line gets one appended, so the saved file
                    // always has both.
                    for (int i = 0; i < c3config.size(); i++) {
                        String line = c3config.get(i);
                        if (line.startsWith("AXIS_COM=")) {
                            c3config.set(i, "AXIS_COM=socket " + configMonetique.axisIP + " " + configMonetique.axisPort);
                        }
                        if (line.startsWith("AXIS_COM2=")) {
                            c3config.set(i, "AXIS_COM2=socket " + configMonetique.axisIP2 + " " + configMonetique.axisPort2);
                            axisCom2Add = false;
                        }
                        if (line.startsWith("REPOS_2=") && Utils.isDebug()){
                            c3config.set(i, "REPOS_2=" + dateFormatter.format(new Date()));
                        }
                        if (line.startsWith("TPV_NUMBER")){
                            c3config.set(i, "TPV_NUMBER= " + tpvNumber);
                            tpvNumberAdd = false;
                        }
                    }
                    if(tpvNumberAdd) c3config.add("TPV_NUMBER=" + tpvNumber);
                    if (axisCom2Add) {
                        c3config.add("AXIS_COM2=socket " + configMonetique.axisIP2 + " " + configMonetique.axisPort2);
                    }
                    return JC3ApiUtils.saveC3Config(path, c3config, getLogger());
                } catch (java.io.UncheckedIOException e) {
                    log("configureC3Config.error", e.getMessage());
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Builds a new config in field mode. The axis values found in the c3config file on disk are
     * offered as suggestions, with debug defaults otherwise. A port that is not an integer ends in
     * handler.error, and on success the listener receives the config.
     */
    public void startCreateConfigMonetique(TpeHandler handler, PaymentDevice.ConfigMonetiqueListener configMonetiqueListener) {
        List<String> labels = Arrays.asList("Axis IP", "Axis Port");
        List<String> mutableLabels = new ArrayList<>(labels);
        List<String> suggestions = new ArrayList<>();
        final ConfigMonetiqueIngenicoC3 configMonetique = new ConfigMonetiqueIngenicoC3();
        HashMap<String, String> configSetupRcValues = configMonetique.getC3ConfigInitValues();
        String axisIp = configMonetique.getAxisIp(configSetupRcValues);
        if(!Utils.isBlank(axisIp)){
            suggestions.add(axisIp);
        } else {
            suggestions.add(Utils.isDebug() ? "203.0.113.10" : "");
        }
        int axisPort = configMonetique.getAxisPort(configSetupRcValues);
        if(axisPort > 0){
            suggestions.add(String.valueOf(axisPort));
        } else {
            suggestions.add(Utils.isDebug() ? "9710" : "");
        }
        List<Integer> types = Arrays.asList(InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER);
        List<Integer> mutableTypes = new ArrayList<>(types);
        handler.input(mutableLabels.toArray(new String[mutableLabels.size()]), suggestions.toArray(new String[suggestions.size()]), mutableTypes.toArray(new Integer[mutableTypes.size()]), new PaymentDevice.Result<String[]>() {
            @Override
            public void run(String[] results) {
                try {
                    final String ip = results[0];
                    final int port = Integer.parseInt(results[1]);
                    configMonetique.setAxisIp(ip, port);
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICOC3_VALIDATE_AXIS_INFOS, ip, port);
                    configMonetiqueListener.onResult(configMonetique);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.error(e.getMessage());
                }
            }

            @Override
            public void cancel() {
                handler.cancel();
            }
        });
        handler.setCancelable(true);
    }

    /**
     * Asks for the terminal number, plus a terminal IP for an Ethernet device without an address.
     * The number is stored before the check, and only an 8-character value goes on to companion
     * activation and onEnd; e.g. "1234567" gives error_format_tpv.
     */
    private void askInfos(TpeHandler tpeHandler, Runnable onEnd){
        List<String> labels = Arrays.asList(N_TPV);
        List<String> mutableLabels = new ArrayList<>(labels);
        List<String> suggestions = new ArrayList<>();
        final HashMap<String, String> configSetupRcValues = getConfigMonetique().getC3ConfigInitValues();
        String tpv = getTpvNumber(configSetupRcValues);
        if(!Utils.isBlank(tpv)){
            suggestions.add(tpv);
        } else {
            suggestions.add(Utils.isDebug() ? "00009890" : "");
        }
        List<Integer> types = Arrays.asList(InputType.TYPE_CLASS_NUMBER);
        List<Integer> mutableTypes = new ArrayList<>(types);

        if(device.isEthernet() && Utils.isBlank(device.getAddress())){
            mutableLabels.add("Terminal IP");
            if(Utils.isDebug()){
                suggestions.add("192.168.1.118");
            }
        }
        tpeHandler.input(mutableLabels.toArray(new String[mutableLabels.size()]), suggestions.toArray(new String[suggestions.size()]), mutableTypes.toArray(new Integer[mutableTypes.size()]), new PaymentDevice.Result<String[]>() {

            @Override
            public void run(final String[] results) {
                try {
                    final String tpvNumber = results[0];
                    setTpvNumber(tpvNumber);
                    // A second answer exists only when the IP field was added, and it replaces the
                    // Ethernet connection.
                    if(results.length == 2){
                        String ip = results[1];
                        device.setConnection(new Connection.CheckConnectionEthernet(ip));
                    }

                    if(Utils.isBlank(tpvNumber) || tpvNumber.length() != 8) {
                        tpeHandler.error(Utils.getString(tpeHandler.getContext(), R.string.error_format_tpv));
                        return;
                    }

                    ResultActivateCompanion result = activateCompanion();
                    if (!result.success) {
                        tpeHandler.error(result.getError(tpeHandler.getContext()));
                        return;
                    } else {
                        onEnd.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tpeHandler.error(e.getMessage());
                }
            }

            @Override
            public void cancel() {
                tpeHandler.cancel();
            }
        });
        tpeHandler.setCancelable(true);
    }

    /**
     * Takes the char as an int and tests the ASCII digit range.
     */
    public static boolean isNumber(int i){
        return i >= '0' && i <= '9';
    }

    /**
     * Keeps only the digits of the cmc7 and separates each run of digits from the next: the first
     * separator is "=", later ones "?", with a leading "=" and a trailing ";". Non-digits between
     * runs collapse into one separator, and trailing non-digits add none. Example: "12 34 56"
     * gives "=12=34?56;".
     */
    public static String rebuildPisteCheque(String cmc7){
        String res = "=";
        boolean valided =  true;
        char old = '\0';
        int start = '=';
        char current;
        for(int i = 0; i < cmc7.length(); i++){
            if(old == '\0' && !valided){
                res+=(char)start;
                start = '?';
                valided = true;
            }
            current = cmc7.charAt(i);
            if(isNumber(current)){
                valided = false;
                old = current;
                res+=current;
            } else {
                old = '\0';
            }
        }
        return res + ";";
    }

    /**
     * Same format as createCUserData1 but not cached: each call takes a new counter value and
     * time.
     */
    public static String createCUserData() {
        String refIngenico = Utils.StringUtils.leftPad(RCTpe.getCaisseRefInterne(), 4, "0");
        String timeMillis = Utils.StringUtils.leftPad(String.valueOf(System.currentTimeMillis()), 13, "0");
        String compteur = Utils.StringUtils.leftPad(String.valueOf(COMPTEUR++), 6, "0");
        String contreMarque = RCTpe.getContreMarque();
        String cUserData = refIngenico + timeMillis + compteur + contreMarque;
        Log_Dev.i(IngenicoC3.class, "createCUserData1", cUserData);
        return cUserData;
    }

    /**
     * A number is padded to 8 digits and negatives become 0, e.g. "42" gives "00000042" and "-3"
     * gives "00000000". Text that is not a number, null included, is returned unchanged after the
     * error is printed.
     */
    private static String formatCaisse(String caisse) {
        try {
            int numCaisse = Integer.parseInt(caisse);
            return Utils.StringUtils.leftPad(String.valueOf(numCaisse < 0 ? 0 : numCaisse), 8, "0").substring(0, 8);
        } catch (Exception e) {
            System.err.println(caisse + " : " + e.getMessage());
            return caisse;
        }
    }

    // Montant en valeur absolue, complété à gauche par des zéros sur 12 caractères
    private static String formatMontant(long montant) {
        // Example: 1234 gives "000000001234". A value longer than 12 digits makes the substring
        // length negative and throws, so amounts must stay within 12 digits.
        String value = String.valueOf(Math.abs(montant));
        return "000000000000".substring(0, 12 - value.length()) + value;
    }

    public void executeAutoTest(TpeHandler handler, String caisse) {
        new AutoTest(handler, caisse).start();
    }

    public void executeProsodieActivationCarte(TpeHandler handler, long amount, String ticketID, String caisse, boolean tryCreditAfter) {
        handler.displayMessage(R.string.config_tpe_connexion);
        new OperationProsodieActivationCarte(handler, PaymentOperation.CREDIT, amount, ticketID, caisse, tryCreditAfter).start();
    }

    public void executeProsodieActivationCoffretCadeau(TpeHandler handler, long amount, String ticketID, String caisse, String CFR_ENA13, String CFR_NUM) {
        handler.displayMessage(R.string.config_tpe_connexion);
        new OperationProsodieActivationCoffretCadeau(handler, amount, ticketID, caisse, CFR_ENA13, CFR_NUM).start();
    }

    /**
     * A success gives OK; a C3 error of exactly "311" gives KO; any other failure, such as no
     * connection or another code, gives DEGRADE.
     */
    public OnControleChequeResult.ControleCheque getControleCheque(OperationResult result) {
        if (result.type == OperationResult.Type.SUCCESS) {
            return OnControleChequeResult.ControleCheque.OK;
        } else {
            if (result.getExtras().containsKey("c3Error") && result.getExtras().get("c3Error").equals("311")) {
                return OnControleChequeResult.ControleCheque.KO;
            } else {
                return OnControleChequeResult.ControleCheque.DEGRADE;
            }
        }
    }

    public void executeProsodieConsultation(TpeHandler handler, String caisse, String codeBarre) {
        new OperationProsodieConsultation(handler, caisse, codeBarre).start();
    }

    public void executeControleCheque(TpeHandler handler, String cmc7, long montantC3, Currency currency, String caisse) {
        new OperationControleCheque(handler, cmc7, montantC3, currency, caisse).start();
    }

    /**
     * The pairing is checked first, and cash register "0" becomes "00000000" in formatCaisse.
     */
    public void executeOperationTransactionsOffline(TpeHandler handler) {
        checkAppairage(handler, "0", new Runnable() {
            @Override
            public void run() {
                new OperationTransactionOffline(handler, "0").start();
            }
        });
    }

    public void executeOperationCallTMS(TpeHandler handler) {
        checkAppairage(handler, "0", new Runnable() {
            @Override
            public void run() {
                new OperationCallTMS(handler, "0").start();
            }
        });
    }

    /**
     * Edits axis IP, port and terminal number in one form. The axis change goes to the device's
     * config in whichever mode it is in, and configureC3Config rewrites the file. A field-mode
     * config with a new number saves the device. Unchanged IP and port with no save end with "no
     * parameter changed"; otherwise the config is saved, and either way the user is offered an
     * initialisation.
     */
    public void editionSimple(TpeHandler handler, String caisse) {
        log("editionSimple");
        final ConfigMonetiqueIngenicoC3 configMonetique = getConfigMonetique();
        HashMap<String, String> configSetupRcValues = configMonetique.getC3ConfigInitValues();
        String axisIp = configMonetique.getAxisIp(configSetupRcValues);
        int axisPort = configMonetique.getAxisPort(configSetupRcValues);
        String tpvNumber = getTpvNumber(configSetupRcValues);
        List<String> labels = Arrays.asList("Axis IP", "Axis Port", "N° TPE");
        List<String> mutableLabels = new ArrayList<>(labels);
        List<String> suggestions = Arrays.asList(axisIp, String.valueOf(axisPort), tpvNumber);
        List<String> mutableSuggestions = new ArrayList<>(suggestions);
        List<Integer> types = Arrays.asList(InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER);
        List<Integer> mutableTypes = new ArrayList<>(types);
        handler.input(mutableLabels.toArray(new String[mutableLabels.size()]), mutableSuggestions.toArray(new String[mutableSuggestions.size()]), mutableTypes.toArray(new Integer[mutableTypes.size()]), new PaymentDevice.Result<String[]>() {
            @Override
            public void run(String[] results) {
                boolean isSavedC3 = false;
                try {
                    final String ip = results[0];
                    final int port = Integer.parseInt(results[1]);
                    configMonetique.setAxisIp(ip, port);
                    device.setConfigMonetiqueUUID(configMonetique.getUUID());

                    final String newTpvNumber = results[2];
                    IngenicoC3.this.setTpvNumber(newTpvNumber);
                    if(IngenicoC3.this.configureC3Config()){
                        // Only field mode needs the device saved here, because in file mode the
                        // number lives in the config lines.
                        if(!configMonetique.useConfigFile() && !newTpvNumber.equals(tpvNumber)){
                            device.save();
                            isSavedC3 = true;
                        }
                        if(axisIp.equals(ip) && axisPort == port) {
                            if(!isSavedC3){
                                handler.question("Aucun paramètre modifié", "Valider", null, new PaymentDevice.Result<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                                    }

                                    @Override
                                    public void cancel() {
                                        handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                                    }
                                });
                                return;
                            }
                        } else {
                            configMonetique.save();
                        }
                        handler.question("Paramètres sauvegardés avec succès. Lancer une initialisation ?", "OUI", "NON", new PaymentDevice.Result<Boolean>() {
                            @Override
                            public void run(final Boolean key) {
                                if (key != null && key) {
                                    checkAppairage(handler, caisse, new Runnable() {
                                        @Override
                                        public void run() {
                                            startInitialisation(handler, caisse);
                                        }
                                    });
                                } else {
                                    handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                                }
                            }

                            @Override
                            public void cancel() {
                                handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                            }
                        });
                    } else {
                        handler.error("Impossible de sauvegarder le c3Config.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.error(e.getMessage());
                }
            }

            @Override
            public void cancel() {
                handler.error(Utils.getString(handler.getContext(), R.string.error_on_tpe));
            }
        });
        handler.setCancelable(true);
    }

    /**
     * Edits the raw c3config from disk, creating the default file first when none exists, with the
     * current terminal number put in. A non-empty edit is stored in the config, which switches it
     * to file mode, then written and saved; an empty edit is an error.
     */
    public void editionComplete(TpeHandler handler, String caisse) {
        log("saveC3config");
        final ConfigMonetiqueIngenicoC3 configMonetique = getConfigMonetique();
        List<String> c3config = configMonetique.getC3configFile();
        if(c3config.isEmpty()){
            JC3ApiUtilsAndroid.createAndroidDefaultC3Config(getC3ConfigDir(), "c3driver", getLogger());
            JC3ApiUtils.readC3ConfigList(getC3ConfigDir(), c3config, getLogger());
        }
        setTpvNumberInC3ConfigFile(getTpvNumber(), c3config);

        handler.editFile("c3config", c3config, new PaymentDevice.Result<List<String>>() {
            @Override
            public void run(List<String> edited) {
                if (edited != null && !edited.isEmpty()) {
                    configMonetique.setC3config(edited);
                    if (configureC3Config()) {
                        configMonetique.save();
                        handler.question("Paramètres sauvegardés avec succès. Lancer une initialisation ?", "OUI", "NON", new PaymentDevice.Result<Boolean>() {
                            @Override
                            public void run(Boolean key) {
                                if (key != null && key) {
                                    startInitialisation(handler, caisse);
                                } else {
                                    handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                                }
                            }

                            @Override
                            public void cancel() {
                                handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                            }
                        });
                    }
                } else {
                    handler.error("Mauvais format de c3config");
                }
            }

            @Override
            public void cancel() {
                handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
            }
        });
        handler.setCancelable(true);
    }

    /**
     * Offers every config whose class is exactly ConfigMonetiqueIngenicoC3, plus a last entry to
     * create one. Choosing the current config does nothing, another config is attached and saved,
     * and the last entry creates a new one. Nothing is shown when the list has no C3 config.
     */
    public void changerConfigMonetique(final Context context, final TpeHandler handler, final String caisse) {
        final ConfigMonetiqueIngenicoC3 oldMonetique = getConfigMonetique();
        List<ConfigMonetique> listeMonetiques = RCTpe.ConfigMonetiqueManager.getListe();
        if(listeMonetiques.size() > 0) {
            final List<ConfigMonetique> configMonetiqueIngenicoC3s = new ArrayList<>();
            for (ConfigMonetique configMonetique : listeMonetiques){
                if(configMonetique.getClass() == ConfigMonetiqueIngenicoC3.class) {
                    configMonetiqueIngenicoC3s.add(configMonetique);
                }
            }
            if(configMonetiqueIngenicoC3s.size() > 0) {
                final List<String> choices = new ArrayList<>();
                for (ConfigMonetique monetique : configMonetiqueIngenicoC3s){
                    choices.add(monetique.getName());
                }
                choices.add("Créer une nouvelle configuration monétique");
                handler.choice(choices, true, new PaymentDevice.Result<Integer>() {
                    @Override
                    public void run(Integer key) {
                        if (key != null && key < configMonetiqueIngenicoC3s.size()) {
                            ConfigMonetique configMonetique = configMonetiqueIngenicoC3s.get(key);
                            if(!configMonetique.getUUID().equals(oldMonetique.getUUID())){ //si c'est pas la même
                                device.setConfigMonetiqueUUID(configMonetique.getUUID());
                                device.save(true);
                                onConfigChanged(handler, caisse);
                            }
                        } else {
                            startCreateConfigMonetique(handler, new PaymentDevice.ConfigMonetiqueListener() {
                                @Override
                                public void onResult(ConfigMonetique configMonetique) {
                                    device.setConfigMonetiqueUUID(configMonetique.getUUID());
                                    device.save(true);
                                    onConfigChanged(handler, caisse);
                                }
                            });
                        }
                    }

                    @Override
                    public void cancel() {
                        handler.error("Annulation");
                    }
                });
            }
        }
    }

    /**
     * Offers an initialisation after the pairing check; refusing or cancelling reports
     * configuration success.
     */
    private void onConfigChanged(final TpeHandler handler, final String caisse){
        handler.question("Configuration changée. Lancer une initialisation ?", "OUI", "NON", new PaymentDevice.Result<Boolean>() {
            @Override
            public void run(Boolean key) {
                if(key != null && key) {
                    checkAppairage(handler, caisse, new Runnable() {
                        @Override
                        public void run() {
                            startInitialisation(handler, caisse);
                        }
                    });
                } else {
                    handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
                }
            }

            @Override
            public void cancel() {
                handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
            }
        });
    }

    //<editor-fold desc="JC3ApiInterfaceNetAndroid Override">
    private static class JC3Interface extends JC3ApiInterfaceNetAndroid {

        /**
         * The SDK interface subclass keeps the companion it was created for, and routes every SDK
         * callback to one static listener shared by all interfaces, so setHandler and
         * setPaymentDevice change where the active interface's prompts go.
         */
        private static C3Listener c3Listener;
        protected String activatedCompanion;

        public JC3Interface(JC3ApiParams SDKparams, String activatedCompanion, Logger logger) {
            super(getC3Listener(), SDKparams, logger, RCTpe.getContext());
            IngenicoC3.log(null, "JC3Interface", "create");
            this.activatedCompanion = activatedCompanion;
        }

        /**
         * Created once and reused across interface instances, so a replaced interface keeps the
         * same listener and pending key.
         */
        private static C3Listener getC3Listener(){
            if(c3Listener == null) {
                IngenicoC3.log(null, "C3Listener", "create");
                c3Listener = new C3Listener();
            }
            return c3Listener;
        }

        /**
         * Clears any key pending from a previous operation so the new one does not start with it.
         */
        public void setHandler(TpeHandler handler){
            getC3Listener().setHandler(handler);
        }

        public void setPaymentDevice(PaymentDevice device){
            getC3Listener().setPaymentDevice(device);
        }

        /**
         * Sets test so display messages are not shown, then injects key 65 every 100 ms until the
         * handler ends or 200 attempts, at least 20 s, have passed.
         */
        public void tryStopTransaction(TpeHandler handler){
            Log_Dev.i(IngenicoC3.class, "tryStopTransaction");
            getC3Listener().test = true;
            int i = 0;

            while (!handler.hasEnded() && i < 200){
                getC3Listener().setKey(65);
                DelayedForceClose.delay(100);
                Utils.sleep(100);
                i++;
            }
            getC3Listener().test = false;
        }

        /**
         * A null stored companion never needs a release; otherwise any other companion name does.
         */
        private boolean needRelease(String activatedCompanion) {
            return this.activatedCompanion != null && !this.activatedCompanion.equals(activatedCompanion);
        }

        @Override
        public JC3ApiC3Rspn processC3Cmde(JC3ApiC3Cmde cmde) {
            return super.processC3Cmde(cmde);
        }

        @Override
        public JC3ApiC3Rspn processC3AbortAfterCardAcquisition(String termNum, String cashNum) {
            return super.processC3AbortAfterCardAcquisition(termNum, cashNum);
        }

        /**
         * Answers the SDK's callbacks. Keys are delivered by polling: UI callbacks store a key
         * code and the SDK reads it once through keyAvailable and getKey. Validation paths store
         * 18, cancel paths 65 and correction paths 69; 67 means no key is pending.
         */
        private static class C3Listener extends JC3ApiInterface.JC3ApiCallbacksExt {

            private TpeHandler handler;
            private int keySaved = 67;
            private String queueString = null;
            private PaymentDevice device;
            private boolean test = false;

            public void setHandler(TpeHandler handler){
                this.handler = handler;
                setKey(67);
            }

            public void setPaymentDevice(PaymentDevice device){
                this.device = device;
            }

            /**
             * 67 is the no-key value here, so any other stored code counts as pressed.
             */
            @Override
            public boolean keyAvailable() { // Methode qui indique si une touche du clavier a ete pressee.
                return keySaved != 67;
            }

            /**
             * Each key is handed over once: the stored code is returned and replaced by 67.
             */
            @Override
            public int getKey() { // Methode qui retourne la code ASCII correspondant a la touche pressee
                if(keySaved != 67){
                    Log_Dev.i(IngenicoC3.class, "getKey", keySaved);
                }
                int key = keySaved;
                setKey(67);
                return key;
            }

            public void setKey(int key) {
                if (key != 67) {
                    Log_Dev.i(IngenicoC3.class, "setKey", key);
                }
                this.keySaved = key;
            }

            /**
             * Blocks the SDK thread, checking every second, until the user answers. After 121
             * sleeps it returns 65 with the buffer unchanged; otherwise it copies the answer (an
             * empty string on cancel) and returns 18. queueString is reset so the next prompt
             * waits again.
             */
            @Override
            public int getString(StringBuffer buffer, int size, String prompt) { // Methode qui lit une chaîne de caracteres.
                handler.input(new String[]{prompt}, null, null, new PaymentDevice.Result<String[]>() {
                    @Override
                    public void run(String[] results) {
                        Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_INPUT_C3, results[0]);
                        queueString = results[0];
                    }

                    @Override
                    public void cancel() {
                        queueString = "";
                    }
                });
                for(int i=0; queueString == null; i++)
                {
                    Utils.sleep(1000);
                    if(i >= 120)
                    {
                        return 65;
                    }
                }

                buffer.setLength(0);
                buffer.append(queueString);
                queueString = null;
                return 18;
            }

            /**
             * With test set, messages are only logged. Modes 0x05 and 0x06 show the message with
             * its mode, a message mentioning "signature" opens the signature pad, and the listed
             * 0x8x modes become a question whose buttons come from the mode bits. 0x88 opens a
             * digit pad; any other mode just shows the text. After these branches 0x01 is logged
             * and 0x02 pauses one second.
             */
            @Override
            public void display(String message, int mode) { // Methode qui affiche un message à l'écran.
                IngenicoC3.log(device, "display", "[" + message + ", " + mode + "] - TEST : " + test);
                if(test) return;
                if(mode == 0x05 || mode == 0x06){
                    handler.displayMessage(message + "(" + mode + ")");
                } else {
                    if (message.toLowerCase().contains("signature")) {
                        handler.signature(new PaymentDevice.Result<String>() {
                            @Override
                            public void run(String key) {
                                Log_Dev.i(IngenicoC3.class, "onSignature", "\n" + key);
                                Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_SIGNATURE_C3);
                                setKey(18);
                            }

                            @Override
                            public void cancel() {
                                setKey(65);
                            }
                        });
                    } else if (mode == 0x84 || mode == 0x81 || mode == 0x82|| mode == 0x83 || mode == 0x87 || mode == 0x85) {
                        String lowerMessage = message.toLowerCase();
                        boolean askForQuickPass = lowerMessage.contains("up_quickpass") && lowerMessage.contains("non init");
                        if(IngenicoC3.REMOVE_QUICKPASS && askForQuickPass){
                            setKey(18);
                        } else {
                            // Example: mode 0x83 gives Validate and Cancel; 0x87 gives Validate
                            // and Correction, since correction takes the second button before
                            // cancel.
                            String text1 = hasValider(mode) ? Utils.getString(handler.getContext(), R.string.validate).toUpperCase() : null;
                            String text2;
                            if (hasCorrection(mode)) {
                                text2 = Utils.getString(handler.getContext(), R.string.correction).toUpperCase();
                            } else if (hasAnnuler(mode)) {
                                text2 = Utils.getString(handler.getContext(), R.string.cancel).toUpperCase();
                            } else {
                                text2 = null;
                            }
                            handler.question(message, text1, text2, new PaymentDevice.Result<Boolean>() {
                                @Override
                                public void run(Boolean key) {
                                    if (key != null && key) {
                                        Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_INPUT_C3, message, "C3KEY_VALIDATION");
                                        setKey(18);
                                    } else {
                                        if (hasCorrection(mode)) {
                                            Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_INPUT_C3, message, "C3KEY_CANCELLATION");
                                            setKey(69);
                                        } else if (hasAnnuler(mode)) {
                                            Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_INPUT_C3, message, "C3KEY_CANCELLATION");
                                            setKey(65);
                                        }
                                    }
                                }

                                @Override
                                public void cancel() {
                                    // Closing the question counts as cancel when the mode has the
                                    // cancel bit, otherwise as correction.
                                    setKey(hasAnnuler(mode) ? 65 : 69);
                                }
                            });
                        }
                    } else if (mode == 0x88){
                        // Codes ASCII des chiffres '0' à '9'
                        int[] resultKey = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
                        handler.pinPad(message, 2, 0, false, false, false, new PaymentDevice.Result<String>() {
                            @Override
                            public void run(String result) {
                                Log_User.logClick(Log_User.Element.INGENICOC3_VALIDATE_PINPAD_C3, message, result);
                                try {
                                    // The pad answer must be a single digit; "7" sends 55, while
                                    // anything else throws, is printed, and sends no key.
                                    int keyCode = resultKey[Integer.parseInt(result)];
                                    setKey(keyCode);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void cancel() {
                                handler.error(Utils.getString(handler.getContext(), R.string.error_on_tpe));
                            }
                        });
                    } else {
                        handler.displayMessage(message.trim());
                    }
                    if(mode == 0x01){
                        IngenicoC3.log(device, "C3DSP_WAIT_KEY");
                    }
                    if(mode == 0x02) {
                        Utils.sleep(1000);
                    }
                }
            }

            /**
             * Fixed answers to the SDK's confirmation and security callbacks; the user is not
             * asked.
             */
            @Override
            public int getSalesConfirmation(){
                return 0;
            }

            @Override
            public int getSecurity(){
                return 18;
            }

            /**
             * Tickets the SDK asks to print go to client ticket printing.
             */
            @Override
            public void printTicket(String ticket) {
                IngenicoC3.log(device, "printTicket", ticket);
                RCTpe.printTicketClient(ticket);
            }

            /**
             * A mode has a button only when every bit of its mask is set, e.g. 0x83 & 0x82 equals
             * 0x82.
             */
            private boolean hasAnnuler(int mode){
                return (mode & 0x82) == 0x82;
            }

            private boolean hasCorrection(int mode){
                return (mode & 0x84) == 0x84;
            }

            private boolean hasValider(int mode){
                return (mode & 0x81) == 0x81;
            }
        }
    }

    /**
     * Built lazily and shared; it uses its own parameters with the same pairing file and uploads
     * off, so it works before initC3Params has run.
     */
    public static PclUtilsInterfaceAndroid getPclUtilsInterface() {
        if(pclUtilsInterface == null){
            JC3ApiParams params = new JC3ApiParams();
            params.setPclPairingFile("paired_device.txt");
            params.setC3EmbFilesUpload(false);
            pclUtilsInterface = new PclUtilsInterfaceAndroid(null, params, getLogger(), RCTpe.getContext());
        }
        return pclUtilsInterface;
    }

    private static PclUtilsInterfaceAndroid pclUtilsInterface = null;
    //</editor-fold>
    public static String getActivatedCompanion() {
        // The media type array is filled but ignored. Any exception gives "", so an empty result
        // means either no active companion or a failed query.
        try {
            StringBuffer activatedCompanion = new StringBuffer();
            PclUtilsInterface.PclMediaTypes tmpType[] = new PclUtilsInterface.PclMediaTypes[1];
            getPclUtilsInterface().pclUtilsGetActivatedCompanion(activatedCompanion, tmpType);
            return activatedCompanion.toString();
        } catch (Exception e){
            return "";
        }
    }

    /**
     * null gives error_on_tpe. Otherwise the translated text is followed by the C3 error and, when
     * not blank, the response code, except for error 310 and negative codes. Example: 311 with
     * "0014" ends in "[... : 311/0014]".
     */
    public static String getMessageError(Context context, JC3ApiC3Rspn result){
        if(result == null){
            return Utils.getString(context, R.string.error_on_tpe);
        } else {
            int cError = result.getcC3ErrorInt();
            String cResponseCode = result.getcResponseCodeStr().trim();
            String error = translateError(context, result);
            if(cError >= 0 && cError != 310){
                error += "\n<br/>[" + "Code erreur Ingénico : " + cError;
                if(!Utils.isBlank(cResponseCode)){
                    error += "/" + cResponseCode;
                }
                error += "]";
            }
            return error;
        }
    }

    /**
     * Unknown C3 errors keep the generic error_c3 text, and so do unknown response codes under
     * 1000 and 311. Several 311 codes share one text: 0, 4, 5, 8 and 11 all give error_311_0004.
     * Error 310 uses error_310_0017 only for response 17.
     */
    public static String translateError(Context context, JC3ApiC3Rspn result){
        int cError = result.getcC3ErrorInt();
        int cResponseCode = result.getcResponseCodeInt();
        int messageError = R.string.error_c3;
        switch (cError){
            case 100:
                messageError = R.string.error_100;
                break;
            case 101:
                messageError = R.string.error_101;
                break;
            case 102:
                messageError = R.string.error_102;
                break;
            case 103:
                messageError = R.string.error_103;
                break;
            case 110:
                messageError = R.string.error_110;
                break;
            case 112:
                messageError = R.string.error_112;
                break;
            case 113:
                messageError = R.string.error_113;
                break;
            case 121:
                messageError = R.string.error_121;
                break;
            case 122:
                messageError = R.string.error_122;
                break;
            case 128:
                messageError = R.string.error_128;
                break;
            case 130:
                messageError = R.string.error_130;
                break;
            case 190:
                messageError = R.string.error_190;
                break;
            case 199:
                messageError = R.string.error_199;
                break;
            case 310:
                messageError = cResponseCode != 17 ? R.string.error_310 : R.string.error_310_0017;
                break;
            case 313:
                messageError = R.string.error_313;
                break;
            case 320:
                messageError = R.string.error_320;
                break;
            case 900:
                messageError = R.string.error_900;
                break;
            case 1000:
                switch (cResponseCode){
                    case 1200:
                        messageError = R.string.error_1000_1200;
                        break;
                    case 1201:
                        messageError = R.string.error_1000_1201;
                        break;
                    case 1202:
                        messageError = R.string.error_1000_1202;
                        break;
                    case 1203:
                        messageError = R.string.error_1000_1203;
                        break;
                    case 1204:
                        messageError = R.string.error_1000_1204;
                        break;
                    case 1205:
                        messageError = R.string.error_1000_1205;
                        break;

                    case 1220:
                        messageError = R.string.error_1000_1220;
                        break;
                    case 1221:
                        messageError = R.string.error_1000_1221;
                        break;

                    case 1240:
                        messageError = R.string.error_1000_1240;
                        break;
                    case 1241:
                        messageError = R.string.error_1000_1241;
                        break;

                    case 1260:
                        messageError = R.string.error_1000_1260;
                        break;
                    case 1261:
                        messageError = R.string.error_1000_1261;
                        break;
                    case 1262:
                        messageError = R.string.error_1000_1262;
                        break;
                    case 1263:
                        messageError = R.string.error_1000_1263;
                        break;
                    case 1264:
                        messageError = R.string.error_1000_1264;
                        break;
                    case 1265:
                        messageError = R.string.error_1000_1265;
                        break;
                    case 1266:
                        messageError = R.string.error_1000_1266;
                        break;
                }

                break;
            case 201:
                messageError = R.string.error_201;
                break;
            case 202:
                messageError = R.string.error_202;
                break;
            case 203:
                messageError = R.string.error_203;
                break;
            case 204:
                messageError = R.string.error_204;
                break;
            case 205:
                messageError = R.string.error_205;
                break;
            case 206:
                messageError = R.string.error_206;
                break;
            case 207:
                messageError = R.string.error_207;
                break;
            case 208:
                messageError = R.string.error_208;
                break;

            case 300:
                messageError = R.string.error_300;
                break;
            case 301:
                messageError = R.string.error_301;
                break;
            case 302:
                messageError = R.string.error_302;
                break;
            case 303:
                messageError = R.string.error_303;
                break;
            case 304:
                messageError = R.string.error_304;
                break;

            case 311:
                switch (cResponseCode){
                    case 0:
                        messageError = R.string.error_311_0004;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        messageError = R.string.error_311_0001;
                        break;
                    case 4:
                    case 11:
                        messageError = R.string.error_311_0004;
                        break;
                    case 5:
                        messageError = R.string.error_311_0004;
                        break;
                    case 6:
                        messageError = R.string.error_311_0006;
                        break;
                    case 7:
                        messageError = R.string.error_311_0007;
                        break;
                    case 8:
                        messageError = R.string.error_311_0004;
                        break;
                    case 9:
                        messageError = R.string.error_311_0009;
                        break;
                    case 13:
                        messageError = R.string.error_311_0013;
                        break;
                    case 14:
                        messageError = R.string.error_311_0014;
                        break;
                    case 15:
                        messageError = R.string.error_311_0015;
                        break;
                    case 16:
                        messageError = R.string.error_311_0016;
                        break;
                    case 18:
                        messageError = R.string.error_311_0018;
                        break;

                    case 20:
                        messageError = R.string.error_311_0020;
                        break;
                    case 21:
                        messageError = R.string.error_311_0021;
                        break;
                    case 22:
                        messageError = R.string.error_311_0022;
                        break;
                    case 23:
                        messageError = R.string.error_311_0023;
                        break;
                    case 24:
                        messageError = R.string.error_311_0024;
                        break;
                    case 30:
                        messageError = R.string.error_311_0030;
                        break;
                    case 31:
                        messageError = R.string.error_311_0031;
                        break;
                    case 33:
                        messageError = R.string.error_311_0033;
                        break;
                    case 56:
                        messageError = R.string.error_311_0056;
                        break;

                    case 70:
                        messageError = R.string.error_311_0070;
                        break;
                    case 71:
                        messageError = R.string.error_311_0071;
                        break;
                    case 72:
                        messageError = R.string.error_311_0072;
                        break;
                    case 73:
                        messageError = R.string.error_311_0073;
                        break;
                    case 75:
                        messageError = R.string.error_311_0075;
                        break;
                    case 76:
                        messageError = R.string.error_311_0076;
                        break;

                    case 80:
                        messageError = R.string.error_311_0080;
                        break;
                    case 81:
                        messageError = R.string.error_311_0081;
                        break;
                    case 82:
                        messageError = R.string.error_311_0082;
                        break;
                    case 88:
                        messageError = R.string.error_311_0088;
                        break;
                    case 89:
                        messageError = R.string.error_311_0089;
                        break;
                    case 91:
                        messageError = R.string.error_311_0091;
                        break;
                    case 92:
                        messageError = R.string.error_311_0092;
                        break;
                    case 1000:
                        messageError = R.string.error_311_1000;
                        break;
                    case 1005:
                        messageError = R.string.error_311_1005;
                        break;
                    case 1006:
                        messageError = R.string.error_311_1006;
                        break;
                    case 1007:
                        messageError = R.string.error_311_1007;
                        break;
                    case 1008:
                        messageError = R.string.error_311_1008;
                        break;
                    case 1030:
                        messageError = R.string.error_311_1030;
                        break;

                    case 2006:
                        messageError = R.string.error_311_2006;
                        break;
                    case 2008:
                        messageError = R.string.error_311_2008;
                        break;
                    case 2010:
                        messageError = R.string.error_311_2010;
                        break;
                    case 2011:
                        messageError = R.string.error_311_2011;
                        break;
                    case 2012:
                        messageError = R.string.error_311_2012;
                        break;

                    case 3001:
                        messageError = R.string.error_311_3001;
                        break;
                    case 3002:
                        messageError = R.string.error_311_3002;
                        break;
                }
                break;

            case 314:
                messageError = R.string.error_314;
                break;
        }
        return Utils.getString(context, messageError);
    }

    @Override
    public void log(String message) {
        log(device, message, "");
    }

    @Override
    public void log(String tag, Object message) {
        log(device, tag, message);
    }

    public static void log(PaymentDevice device, String tag) {
        log(device, tag, "");
    }

    /**
     * Each message goes to the device log and to ELK; String.valueOf turns a null message into
     * "null".
     */
    public static void log(PaymentDevice device, String tag, Object message) {
        PaymentDevice.log(device, tag, message);
        addLogELK(String.valueOf(message));
    }

    /**
     * The device's config must be a ConfigMonetiqueIngenicoC3 for the cast. When it has none, a
     * new instance is returned that is not attached to the device, so changes made to it are kept
     * only if it is saved.
     */
    private ConfigMonetiqueIngenicoC3 getConfigMonetique() {
        ConfigMonetiqueIngenicoC3 configMonetique = (ConfigMonetiqueIngenicoC3) device.getConfigMonetique();
        return configMonetique == null ? new ConfigMonetiqueIngenicoC3() : configMonetique;
    }

    /**
     * Every TPV_NUMBER line is replaced with "TPV_NUMBER= " plus the value; when none exists,
     * "TPV_NUMBER=" plus the value is appended, e.g. "TPV_NUMBER=12345678".
     */
    public static void setTpvNumberInC3ConfigFile(String tpvNumber, List<String> c3config) {
        int size = c3config.size();
        boolean tpvNumberAdd = true;
        for (int i = 0; i < size; i++) {
            if (c3config.get(i).startsWith("TPV_NUMBER")) {
                c3config.set(i, "TPV_NUMBER= " + tpvNumber);
                tpvNumberAdd = false;
            }
        }
        if (tpvNumberAdd) {
            c3config.add("TPV_NUMBER=" + tpvNumber);
        }
    }

    @Override
    public Connection createConnection() {
        return null;
    }

    @Override
    public boolean needConfigMonetique() {
        return true;
    }
}
