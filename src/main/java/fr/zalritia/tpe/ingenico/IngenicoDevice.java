/*
 * Wraps one payment terminal of the Ingenico family and hands nearly every operation to a
 * protocol-specific delegate held in the `ingenico` field. The delegate is chosen from the saved
 * "protocole" value in constructJSONObject, or from the user's pick in the configuration dialog,
 * and toJSON writes its type back so the same class is rebuilt on reload. Most overrides forward
 * to the delegate when one exists and otherwise fall back to the base class or report an error
 * through the handler. Operations only a C3 delegate supports are guarded by instanceof checks,
 * and the extra menu options are rebuilt whenever the delegate changes. A static cache maps USB
 * devices to companion names across all instances.
 */
package fr.zalritia.tpe.ingenico;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.alnolix.fr.jc3api.JC3ApiVersionAndroid;
import com.alnolix.fr.jc3api.pclutils.PclUtilsUsbCompanion;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OnControleChequeResult;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;
import fr.zalritia.tpe.utils.logging.Log_User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IngenicoDevice extends PaymentDevice {

    /**
     * Protocol delegate; null until a saved configuration or the configuration dialog selects one,
     * and many methods treat null as "not paired".
     */
    private Ingenico ingenico;

    /**
     * Static cache shared by every instance, keyed by USB product name followed by device name,
     * holding the companion name found for that device or an empty string when the lookup failed.
     */
    private static HashMap<String, String> companionsName = new HashMap<>();

    public IngenicoDevice() {
        super(PaymentDeviceType.INGENICO);
    }

    @Override
    public void constructUSB(UsbDevice usbDevice) {
        // The companion name is looked up twice, but the second call is served from the static
        // cache when the first one stored a result.
        super.construct(
                new Connection.CheckConnectionUSB(getCompanionName(usbDevice), usbDevice.getDeviceName()),
                getCompanionName(usbDevice));
        this.deviceName = usbDevice.getProductName();
        // Kept so getUsbDevice returns this exact device before asking the delegate or the base
        // class.
        this.usbDevice = usbDevice;
    }

    @Override
    public void constructJSONObject(JSONObject json) {
        // The base call runs first and is expected to set `connection`, which is dereferenced
        // unconditionally further down.
        super.constructJSONObject(json);
        if (isPhysique()) {
            // Missing "protocole" yields an empty string, which matches none of the branches below
            // and so ends in the C3 default.
            String protocole = Utils.JSONUtils.getString(json, "protocole", "");

            // Matching is a case-insensitive substring test, and the first matching branch wins:
            // C3, then PCL, then MONETICO, then the two Concert types. For example, a value that
            // contains both "pcl" and "monetico" takes the PCL branch.
            if (protocole.toLowerCase().contains("C3".toLowerCase())) {
                // An existing delegate of the same class is kept and refreshed from the JSON
                // rather than replaced, so any state it holds survives a reload.
                if (this.ingenico == null || !(ingenico instanceof IngenicoC3)) {
                    this.ingenico = new IngenicoC3(this, json);
                } else {
                    ingenico.updateJSON(json);
                }
            } else {
                if (protocole.toLowerCase().contains("PCL".toLowerCase())) {
                    // Unlike the C3 and Concert branches, an existing PCL delegate is kept as is
                    // and is not refreshed from the JSON.
                    if (this.ingenico == null || !(ingenico instanceof IngenicoPCL)) {
                        this.ingenico = new IngenicoPCL(this, json);
                    }
                } else {
                    if (protocole.toLowerCase().contains("MONETICO".toLowerCase())) {
                        // This branch always builds a new delegate, even if one of the same kind
                        // already exists.
                        this.ingenico = new MoneticoPCL(this, json);
                    } else {
                        if (protocole.toLowerCase().contains(IngenicoConcertV2.TYPE.toLowerCase())) {
                            if (this.ingenico == null || !(ingenico instanceof IngenicoConcertV2)) {
                                this.ingenico = new IngenicoConcertV2(this, json);
                            } else {
                                ingenico.updateJSON(json);
                            }
                        } else {
                            if (protocole.toLowerCase().contains(IngenicoConcertV3.TYPE.toLowerCase())) {
                                if (this.ingenico == null || !(ingenico instanceof IngenicoConcertV3)) {
                                    this.ingenico = new IngenicoConcertV3(this, json);
                                } else {
                                    ingenico.updateJSON(json);
                                }
                            }
                        }
                    }
                }
            }
            // Cheque control defaults to on for C3 only when the JSON has no explicit setting.
            // Because this check runs before the fallback below, a C3 created by that fallback
            // does not get this default in the same call.
            if (this.ingenico instanceof IngenicoC3) {
                if (!json.has("controler_cheque")) {
                    controlerCheque = true;
                }
            }
            // Fallback for a physical terminal whose protocol matched nothing: it becomes a C3.
            if (ingenico == null) {
                this.ingenico = new IngenicoC3(this, json);
            }
        }
        // Registered whether or not the terminal is physical. The listener reads the field when it
        // fires, so it reaches whichever delegate is current at detach time, not the one present
        // now.
        if (connection.getType() == Connection.Type.USB) {
            ((Connection.CheckConnectionUSB) this.connection).setOnDetachedListener(new Runnable() {
                @Override
                public void run() {
                    if (ingenico != null) {
                        ingenico.onUSBDetached();
                    }
                }
            });
        }
        // Rebuilt last because the option list depends on the delegate type chosen above.
        options = createOptions();
    }

    @Override
    protected UsbDevice getUsbDevice(TpeHandler handler) {
        // Precedence: a device given directly through constructUSB, then the delegate's lookup,
        // then the base class.
        if (this.usbDevice != null) {
            return usbDevice;
        } else if (ingenico != null) {
            return ingenico.getUsbDevice(handler);
        } else {
            return super.getUsbDevice(handler);
        }
    }

    @Override
    protected boolean hasPermissionUSB(Context context) {
        if (ingenico != null) {
            return ingenico.hasPermissionUSB(context);
        } else {
            return super.hasPermissionUSB(context);
        }
    }

    @Override
    public boolean needInitialisation() {
        return ingenico != null && ingenico.needInitialisation();
    }

    @Override
    protected boolean needConfigMonetique() {
        return ingenico != null && ingenico.needConfigMonetique();
    }

    @Override
    protected void startCreateConfigMonetique(ConfigMonetiqueListener listener) {
        // Only C3 builds a payment configuration. Every other case answers the listener at once
        // with null, so callers waiting on it always get a result.
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).startCreateConfigMonetique(getHandler(), listener);
        } else {
            listener.onResult(null);
        }
    }

    @Override
    protected void startVerifierConnexion(Activity context, VerifierConnexion callback, Currency currency) {
        // Without a delegate, the status is set to NOT_CONNECTED before the callback runs, so the
        // callback sees the updated status.
        if (ingenico == null) {
            setStatutConnexion(StatutConnexion.NOT_CONNECTED);
            callback.onResult();
        } else if (ingenico instanceof IngenicoConcertV3) {
            ((IngenicoConcertV3) ingenico).startVerifierConnexion(callback);
        } else if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).startVerifierConnexion(getHandler(), callback);
        } else if (ingenico instanceof IngenicoPCL) {
            ((IngenicoPCL) ingenico).startVerifierConnexion(getHandler(), callback);
        } else {
            // Delegates not matched above, such as ConcertV2, use the generic check of the base
            // class.
            super.startVerifierConnexion(context, callback, currency);
        }
    }

    @Override
    protected Class getClassConfigMonetiqueCompatible() {
        // Null tells the base class that no payment-configuration class is compatible for non-C3
        // delegates.
        if (ingenico instanceof IngenicoC3) {
            return IngenicoC3.ConfigMonetiqueIngenicoC3.class;
        }
        return null;
    }

    @Override
    protected void startCheckAppairage(final Runnable endCallback, final String numero_serie) {
        if (ingenico != null) {
            // The delegate's pairing check runs first, and the base check starts only from its
            // completion callback; endCallback is passed on to the base, which runs it at the end.
            ingenico.checkAppairage(getHandler(), numero_serie, new Runnable() {
                @Override
                public void run() {
                    IngenicoDevice.super.startCheckAppairage(endCallback, numero_serie);
                }
            });
        } else {
            // An Ethernet terminal without a delegate skips the check and completes immediately.
            if (isEthernet()) {
                endCallback.run();
            } else {
                super.startCheckAppairage(endCallback, numero_serie);
            }
        }
    }

    @Override
    protected void startTypeCheckAppairage(String numero_serie, Runnable endCallback) {
        if (ingenico != null) {
            // The delegate path does not use the serial number.
            ingenico.typeCheckAppairage(getHandler(), endCallback);
        } else {
            super.startTypeCheckAppairage(numero_serie, endCallback);
        }
    }


    @Override
    protected boolean isCompatible(UsbDevice usbDevice) {
        if (ingenico != null) {
            return ingenico.isCompatible(usbDevice);
        } else {
            return super.isCompatible(usbDevice);
        }
    }

    @Override
    protected List<UsbDevice> getUsbDevices() {
        if (ingenico != null) {
            return ingenico.getUsbDevices();
        } else {
            return super.getUsbDevices();
        }
    }

    @Override
    protected void createConnection() {
        // Without a delegate, the existing connection is left unchanged.
        if (ingenico != null) {
            this.connection = ingenico.createConnection();
        }
    }

    @Override
    protected void startExecuteConfiguration(final Activity context, final String numero_serie) {
        // The constructor does all the work by opening the choice dialog; the instance is not
        // kept.
        new Configuration(numero_serie);
    }

    /**
     * Drives the dialog in which the user picks the terminal protocol. Its result replaces the
     * delegate and starts that protocol's configuration.
     */
    private class Configuration {
        private Configuration(final String caisse) {
            // The list order defines the indices handled in onChoice: 0 is C3, 1 is PCL, 2 is
            // ConcertV2, 3 is ConcertV3.
            List<String> options = new ArrayList<>();
            options.add("Ingénico C3");
            options.add("Ingénico PCL");
            options.add("Ingénico ConcertV2");
            options.add("Ingénico ConcertV3");

            getHandler().choice(options, false, new Result<Integer>() {
                @Override
                public void run(Integer indice) {
                    onChoice(indice, caisse);
                }

                @Override
                public void cancel() {
                    // Cancelling the choice ends the operation as an error with no message.
                    getHandler().error(null);
                }
            });
            getHandler().setCancelable(true);
        }

        /**
         * Picks the delegate for the chosen index, logs the choice, and may set a default display
         * name; any index not listed falls to the Monetico delegate.
         */
        private void onChoice(int indice, final String caisse) {
            if (indice == 0) {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED, "C3");
                // The display name is overwritten only for Ethernet terminals here, and for
                // Ethernet or USB in the PCL case, so other connection types keep their current
                // name.
                if (isEthernet()) {
                    name = "Ingénico C3";
                }
                ingenico = new IngenicoC3(IngenicoDevice.this);
                // Cheque control is switched on for C3, matching the default used when loading
                // saved JSON.
                controlerCheque = true;
            } else if (indice == 1) {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED, "PCL");
                if (isEthernet() || isUSB()) {
                    name = "Ingénico PCL";
                }
                ingenico = new IngenicoPCL(IngenicoDevice.this);
            } else if (indice == 2) {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED, "CONCERTV2");
                ingenico = new IngenicoConcertV2(IngenicoDevice.this);
            } else if (indice == 3) {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED, "CONCERTV3");
                ingenico = new IngenicoConcertV3(IngenicoDevice.this);
            } else {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED, "MONETICO");
                ingenico = new MoneticoPCL(IngenicoDevice.this);
            }
            // The delegate's configuration starts only after the payment-configuration check
            // completes. Options are rebuilt afterwards because the delegate has just changed.
            checkConfigMonetique(()->{
                ingenico.startConfiguration(getHandler(), caisse);
                options = createOptions();
            });
        }
    }

    @Override
    protected void startExecuteTransaction(final Activity context, final PayCodes.PaymentOperation operation, final long montant,
                                           final Currency currency, final String reference_transaction, final String caisse_id, final Extra[] options) {
        if (ingenico != null) {
            ingenico.startExecute(getHandler(), operation, montant, currency, reference_transaction, caisse_id, options);
        } else {
            // Without a delegate, the transaction fails at once through the handler with a "not
            // paired" message.
            getHandler().error("Terminal non appairé");
        }
    }

    @Override
    public void startExecuteInitialisation(final Activity context, final String caisse) {
        if (ingenico != null) {
            ingenico.startInitialisation(getHandler(), caisse);
        } else {
            getHandler().error("Terminal non appairé");
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        if (ingenico == null) {
            return json;
        }
        // The protocol type is stored under the same key that constructJSONObject reads, so the
        // delegate class survives a save and reload. The delegate then adds its own fields to the
        // same object.
        Utils.JSONUtils.put(json, "protocole", ingenico.getType());
        return ingenico.toJSON(json);
    }

    @Override
    public boolean canStopTransaction() {
        // False whenever there is no delegate, so a stop is never offered for an unpaired
        // terminal.
        return ingenico != null && ingenico.canStopTransaction();
    }

    @Override
    public void doStopTransaction(boolean end) {
        if (ingenico != null) {
            ingenico.tryStopTransaction(getHandler(), end);
        }
    }

    @Override
    protected void abortAfterCardAcquisition(String raison) {
        if (ingenico != null) {
            ingenico.abortAfterCardAcquisition(raison);
        }
    }

    @Override
    public boolean isCarteRecuperableApresPaiement(CardType carteType) {
        // The card type is not looked at; the answer depends only on the delegate being a C3.
        return ingenico != null && (ingenico instanceof IngenicoC3);
    }

    @Override
    protected void onReleased() {
        if (ingenico != null) {
            ingenico.release();
        }
    }

    @Override
    public void onDeleted() {
        // The base cleanup runs before the delegate's own deletion handling.
        super.onDeleted();
        if (ingenico != null) {
            ingenico.onDeleted();
        }
    }

    @Override
    public boolean hasControleCheque() {
        // A C3 whose name contains "ismp" in any case is excluded. getName must be non-null here.
        return ingenico instanceof IngenicoC3 && !getName().toLowerCase().contains("ismp");
    }

    @Override
    public boolean hasAlipay() {
        return ingenico instanceof IngenicoC3;
    }

    @Override
    protected void startExecuteAlipay(final Activity context, final PayCodes.PaymentOperation operation, final long montant,
                                      final Currency currency, final String qr_code_path, final String reference_transaction, final String nom_client, final String caisse_id) {
        if (ingenico != null) {
            ((IngenicoC3) ingenico).executeAlipay(getHandler(), operation, montant, currency, qr_code_path, reference_transaction, nom_client, caisse_id);
        } else {
            getHandler().error("Terminal non appairé");
        }
    }

    @Override
    public boolean hasWeChat() {
        return ingenico instanceof IngenicoC3;
    }

    @Override
    protected void startExecuteWeChat(final Activity context, final PayCodes.PaymentOperation operation, final long montant,
                                      final Currency currency, final String qr_code_path, final String reference_transaction,
                                      final String nom_client, final String caisse_id) {
        if (ingenico != null) {
            ((IngenicoC3) ingenico).executeWeChat(getHandler(), operation, montant, currency, qr_code_path, reference_transaction, nom_client, caisse_id);
        } else {
            getHandler().error("Terminal non appairé");
        }
    }

    @Override
    public boolean hasProsodie() {
        return ingenico instanceof IngenicoC3;
    }

    @Override
    protected void startExecuteProsodie(Activity context, PayCodes.PaymentOperation operation, long montant, String numero, String reference_transaction) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeProsodie(getHandler(), operation, montant, numero, reference_transaction);
        } else {
            getHandler().error(Utils.getString(getHandler().getContext(), R.string.tpe_not_compatbile));
        }
    }

    @Override
    protected void startExecuteProsodieDemat(Activity context, PayCodes.PaymentOperation operation, long montantCentimes, String refTransac, String refCaisse, String refCmd) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeProsodieDemat(getHandler(), operation, montantCentimes, refTransac, refCaisse, refCmd, null);
        } else {
            getHandler().error(Utils.getString(getHandler().getContext(), R.string.tpe_not_compatbile));
        }
    }

    @Override
    protected void startExecuteProsodieActivationCarte(Activity context, long montantCentimes, String refTransac, String refCaisse, boolean isTest) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeProsodieActivationCarte(getHandler(), montantCentimes, refTransac, refCaisse, isTest);
        } else {
            getHandler().error(Utils.getString(getHandler().getContext(), R.string.tpe_not_compatbile));
        }
    }

    @Override
    protected void startExecuteProsodieActivationCoffretCadeau(Activity context, long montantCentimes, String refTransac, String refMagasin, String refCaisse, String refCmd) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeProsodieActivationCoffretCadeau(getHandler(), montantCentimes, refTransac, refMagasin, refCaisse, refCmd);
        } else {
            getHandler().error(Utils.getString(getHandler().getContext(), R.string.tpe_not_compatbile));
        }
    }

    @Override
    protected void startExecuteProsodieConsultation(Activity context, String refTransac, String refCaisse) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeProsodieConsultation(getHandler(), refTransac, refCaisse);
        } else {
            getHandler().error("Terminal incompatible");
        }
    }

    @Override
    public void startExecuteControleCheque(Activity context, String numero, long montant, Currency currency, String reference, Extra[] options) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executeControleCheque(getHandler(), numero, montant, currency, reference);
        } else {
            getHandler().error(getString(R.string.tpe_not_compatbile));
        }
    }

    @Override
    public OnControleChequeResult.ControleCheque getControleCheque(OperationResult operationResult) {
        if (ingenico instanceof IngenicoC3) {
            return ((IngenicoC3) ingenico).getControleCheque(operationResult);
        } else {
            // Non-C3 terminals always report the degraded cheque-control result.
            return OnControleChequeResult.ControleCheque.DEGRADE;
        }
    }

    @Override
    public boolean hasCofinoga() {
        return ingenico instanceof IngenicoC3;
    }

    @Override
    public boolean hasGax() {
        return ingenico instanceof IngenicoC3;
    }

    @Override
    protected void startExecutePrelecture(Activity context, String numero_transaction, boolean useAssistePDF417, TenderType ordre_affichage) {
        if (ingenico instanceof IngenicoC3) {
            ((IngenicoC3) ingenico).executePrelecture(getHandler(), numero_transaction, useAssistePDF417, ordre_affichage);
        } else {
            getHandler().error(Utils.getString(getHandler().getContext(), R.string.tpe_not_compatbile));
        }
    }

    @Override
    protected PaymentDevice.Options createOptions() {
        // Starts from the base options and appends C3-only entries. If the base returns null, an
        // empty list is created so the entries can still be added.
        options = super.createOptions();
        if (isPhysique() && ingenico instanceof IngenicoC3) {
            if (options == null) options = new Options();
            // The delegate is captured now, so these options keep pointing at this C3 until
            // createOptions is called again.
            IngenicoC3 c3 = (IngenicoC3) ingenico;
            options.add(new Option(false, "Voir les applications") {
                @Override
                protected void startExecute(Activity context, Object... extra) {
                    // Shows the supported card applications, one per line, and ends the operation
                    // with success once the dialog is confirmed.
                    getHandler().question(Utils.StringUtils.join("<br/>", c3.getSupportedCards()), "OK", null, new Result<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            getHandler().success(null);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                }
            });
            options.add(new Option(false, "Vérifier les transactions") {
                @Override
                protected void startExecute(final Activity context, Object... extra) {
                    getHandler().displayMessage("Connexion au terminal...");
                    // The message is shown before the call so the user sees progress while the
                    // terminal is contacted.
                    c3.executeOperationTransactionsOffline(getHandler());
                }
            });
            options.add(new Option(false, "Édition simple") {
                @Override
                protected void startExecute(final Activity context, Object... extra) {
                    // The number defaults to "1". The first extra replaces it when present; if
                    // there are no extras or the value is not a String, the exception is swallowed
                    // and "1" is kept.
                    String numero = "1";
                    try {
                        numero = (String) extra[0];
                    } catch (Exception e) {
                    }
                    c3.editionSimple(getHandler(), numero);
                }
            });
            options.add(new Option(false, "Édition complète") {
                @Override
                protected void startExecute(final Activity context, Object... extra) {
                    // Installs the built-in UI, named after this device, before the full edition
                    // starts.
                    setUIListener(new UIBuiltIn(context, IngenicoDevice.this.name));
                    String numero = "1";
                    try {
                        numero = (String) extra[0];
                    } catch (Exception e) {
                    }
                    c3.editionComplete(getHandler(), numero);
                }
            });
            options.add(new Option(false, "Choisir une autre config") {
                @Override
                protected void startExecute(Activity context, Object... extra) {
                    // Same default-and-override rule as the edition options: "1" unless the first
                    // extra is a String.
                    String numero = "1";
                    try {
                        numero = (String) extra[0];
                    } catch (Exception e) {
                    }
                    c3.changerConfigMonetique(context, getHandler(), numero);
                }
            });
            options.add(new Option(false, "Informations sur le terminal") {
                @Override
                protected void startExecute(Activity context, Object... extra) {
                    // Reports the versions of the C3 payment library and its PCL and driver
                    // components, then ends with a configuration success once the dialog is
                    // confirmed.
                    String version_jc3 = JC3ApiVersionAndroid.getVersion();
                    String version_pcl = JC3ApiVersionAndroid.getPclVersion();
                    String version_c3driver = JC3ApiVersionAndroid.getC3DriverVersion();

                    String str = "Version JC3 : " + version_jc3 + "\n<br/>";
                    str += "Version PCL : " + version_pcl + "\n<br/>";
                    str += "Version C3Driver : " + version_c3driver + "\n<br/>";
                    getHandler().question(str, "OK", null, new Result<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            getHandler().success(Operation.TypeSuccess.CONFIGURATION);
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                }
            });
        }
        return options;
    }

    @Override
    public List<Pair<String, String>> getInfosToDisplay() {
        List<Pair<String, String>> infos = super.getInfosToDisplay();
        // Delegate details are appended only for physical terminals, which requires the base list
        // to be mutable.
        if (ingenico != null && isPhysique()) {
            infos.addAll(ingenico.getInfosToDisplay());
        }
        return infos;
    }

    @Override
    public boolean hasPrinter() {
        return false;
    }

    public String getCompanionName() {
        if (ingenico != null) {
            // Null when no delegate exists, unlike the static lookup, which returns an empty
            // string on failure.
            return ingenico.getCompanionName();
        }
        return null;
    }

    public static String getCompanionName(UsbDevice usbDevice) {
        return getCompanionName(usbDevice, false);
    }

    /**
     * With force true, the cache is bypassed and the lookup always runs again, replacing any
     * stored value. With force false, a cached entry is returned even if it is the empty failure
     * marker.
     */
    public static String getCompanionName(UsbDevice usbDevice, boolean force) {
        // Example: product "Move5000" on device "/dev/bus/usb/001/004" gives the key
        // "Move5000/dev/bus/usb/001/004". Two devices share an entry only if both names match.
        String cle = usbDevice.getProductName() + usbDevice.getDeviceName();
        if (!force && companionsName.containsKey(cle)) {
            return companionsName.get(cle);
        }
        // Asks the C3 PCL utilities which companion matches this USB device; null means none was
        // found.
        PclUtilsUsbCompanion c3CompanionLocal = IngenicoC3.getPclUtilsInterface().pclUtilsToUsbCompanion(usbDevice);
        if (c3CompanionLocal != null) {
            String res = c3CompanionLocal.getDeviceName();
            companionsName.put(cle, res);
            return res;
        }
        // The failure is logged with the cache key, and an empty string is cached so later
        // non-forced calls return it without trying again.
        String msg = new Exception("Impossible de récupérer le terminal (PCL off sur le terminal ?)").getMessage();
        Log_Dev.e(IngenicoDevice.class, "getCompanionName", msg + "\n" + cle);
        companionsName.put(cle, "");
        return "";
    }
}
