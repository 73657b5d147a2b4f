/*
 * Abstract base for Ingenico payment terminal drivers. It holds the IngenicoDevice, its UsbDevice
 * and the companion name, and finds the UsbDevice by trying up to four passes over the
 * PclUtilities companions and the paired USB devices. Those passes ask the user questions and
 * request Android USB permission through the TpeHandler. Every logged value is also stamped and
 * kept in a static buffer, which sendLogsToELK later sends as one combined entry. Subclasses
 * supply the type, initialisation, configuration and execution; the other hooks do nothing, return
 * false or null, or return their input by default. The PclUtilities instance and the log buffer
 * are static, so all instances share them.
 */
package fr.zalritia.tpe.ingenico;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Ingenico {
    /**
     * Minute-precision formatter with the French locale, shared by every subclass because it is
     * static.
     */
    protected static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE);
    public static final String PAIRED_DEVICES_FILENAME = "paired_device.txt";
    /**
     * Created on the first call to getPclUtils and then reused by every instance of every
     * subclass.
     */
    public static PclUtilities pclUtils;
    /**
     * Each value passed to the log methods is appended here with a timestamp until sendLogsToELK
     * replaces the list.
     */
    private static List<String> logsELK = new ArrayList<>();

    protected IngenicoDevice device;
    protected UsbDevice usbDevice;
    /**
     * Starts empty, and getUsbDevice(handler, name) returns null at once for a blank name, so the
     * lazy lookup finds nothing until a subclass sets this.
     */
    protected String companionName = "";

    protected PclUtilities.IpTerminal terminal;

    /**
     * The UsbDevice taken from the device may be null; getUsbDevice(handler) then resolves it by
     * companion name on first use.
     */
    protected Ingenico(IngenicoDevice device) {
        this.device = device;
        usbDevice = device.getUsbDevice();
    }

    /**
     * The default runs finish at once, so the calling flow continues with no pairing check unless
     * a subclass overrides this.
     */
    protected void checkAppairage(TpeHandler handler, String iteratorCompanionName, Runnable finish) {
        // A override par ceux qui doivent vérifier l'appairage
        finish.run();
    }

    /**
     * The default runs finish at once and never asks the user for a pairing type.
     */
    protected void typeCheckAppairage(TpeHandler handler, Runnable finish) {
        // A override pour demander le type d'appairage si besoin
        finish.run();
    }

    /**
     * The search runs only while the field is null. A found device is cached for later calls,
     * while a null result leaves the field null so the next call searches again.
     */
    public final UsbDevice getUsbDevice(TpeHandler handler) {
        if (usbDevice == null) {
            usbDevice = getUsbDevice(handler, companionName);
        }
        return usbDevice;
    }

    /**
     * Checks permission for the cached field only and never triggers a search.
     */
    protected boolean hasPermissionUSB(Context context) {
        return Utils.USBUtils.hasPermission(context, usbDevice);
    }

    /**
     * Tries up to four passes in order and returns at the first device found. The passes are: an
     * exact name match among companions; nameless or matching companions checked after a
     * permission request; any companion the user approves; and paired devices whose manufacturer
     * is INGENICO. Returns null when nothing matches or an exception occurs.
     */
    protected final UsbDevice getUsbDevice(TpeHandler handler, String companionName) {
        log("getUsbDevice", companionName);
        if (Utils.isBlank(companionName)) {
            return null;
        }

        UsbDevice usbDevice = null;
        handler.displayMessage("Connexion au terminal " + companionName + "...");
        try {
            // D'abord chercher dans la liste des device
            List<PclUtilities.UsbCompanion> companions = new ArrayList<>(getPclUtils().getUsbCompanions());
            for (PclUtilities.UsbCompanion companion : companions) {
                final UsbDevice tmpDevice = companion.getUsbDevice();
                String iteratorCompanionName = companion.getName();
                if (Utils.isBlank(iteratorCompanionName)) {
                    // A companion with a blank name is identified by the name read from its
                    // UsbDevice.
                    iteratorCompanionName = IngenicoDevice.getCompanionName(tmpDevice);
                }
                log("getUsbDevice.found", "companionName : " + iteratorCompanionName);

                // Names must match exactly, including case.
                if (iteratorCompanionName.equals(companionName)) {
                    log("getUsbDevice.found", "SUCCESS");
                    usbDevice = tmpDevice;
                    break;
                }
            }


            // Si ne trouve rien recheck mais trouve des device : il faudra autoriser le premier device potentiel et checker le nom de celui-ci
            if (usbDevice == null) {
                log("getUsbDevice.searchNotGranted", "Companions size : " + companions.size());

                // Only companions whose name is blank or equal to the expected one are tried here;
                // after permission, the name read from the device must still match.
                for (PclUtilities.UsbCompanion companion : companions) {

                    String iteratorCompanionName = companion.getName();

                    if (Utils.isBlank(iteratorCompanionName) || iteratorCompanionName.equals(companionName)) {
                        final UsbDevice tmpDevice = companion.getUsbDevice();
                        log("getUsbDevice.foundNotGranted", "Ask permission...");
                        handler.displayMessage("Vérification du device " + tmpDevice.getProductName() + "...");
                        Utils.sleep(1000);

                        // The value start returns is taken as the result. Every callback path
                        // below passes either tmpDevice or null to release, so the permission flow
                        // decides the outcome.
                        usbDevice = (UsbDevice) LockableObject.start(new LockableObject.ILocked() {
                            @Override
                            public void run(final LockableObject lockTask) {

                                Utils.USBUtils.askPermission(tmpDevice, Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        try {
                                            log("getUsbDevice.foundNotGranted", "onPermissionGranted");
                                            final String foundCompanionName = IngenicoDevice.getCompanionName(tmpDevice);
                                            if (foundCompanionName.equals(companionName)) {
                                                log("getUsbDevice.foundNotGranted", "SUCCESS");
                                                lockTask.release(tmpDevice);
                                            } else {
                                                String message = "Ce terminal connecté ne correspond pas à " + device.getName() + ".\r\n<br/>Attendu : " + companionName + " - Trouvé : " + foundCompanionName;
                                                // On a mismatch the user sees the expected and found
                                                // names, but both the answer and a cancel release
                                                // null, so the search moves on to the next
                                                // companion.
                                                handler.question(message, "Continuer la recherche", null, new PaymentDevice.Result<Boolean>() {
                                                    @Override
                                                    public void run(Boolean param) {
                                                        lockTask.release(null);
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                        lockTask.release(null);
                                                    }
                                                });
                                            }

                                        } catch (Exception e) {
                                            log("getUsbDevice.foundNotGranted.error", e.getMessage());
                                            lockTask.release(null);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        log("getUsbDevice.foundNotGranted", "onPermissionDenied");
                                        lockTask.release(null);
                                    }
                                });
                            }
                        });
                        // A null result shows a progress message and tries the next companion; a
                        // device ends this pass.
                        if (usbDevice == null) {
                            handler.displayMessage("Recherche de " + companionName + "...");
                        } else {
                            break;
                        }
                    }
                }
            }

            if (usbDevice == null) {
                // Fallback sur les devices
                log("getUsbDevice.lastChanceCompanions", "Companions size : " + companions.size());

                // Every companion is offered to the user here, whatever its name.
                for (final PclUtilities.UsbCompanion companion : companions) {
                    final String usbCompanionName = companion.getName();
                    final UsbDevice tmpDevice = companion.getUsbDevice();

                    // On demande la validation de ce device
                    usbDevice = (UsbDevice) LockableObject.start(new LockableObject.ILocked() {
                        @Override
                        public void run(final LockableObject lockTask) {
                            String message = "Le terminal " + tmpDevice.getProductName() + " (" + usbCompanionName + ") a été détecté.\r\n<br/>Utiliser ce terminal ?";
                            handler.question(message, "OUI", "NON", new PaymentDevice.Result<Boolean>() {
                                @Override
                                public void run(Boolean param) {

                                    // A null answer counts as NO.
                                    if (param != null && param) {
                                        lockTask.release(tmpDevice);
                                    } else {
                                        lockTask.release(null);
                                    }
                                }

                                @Override
                                public void cancel() {
                                    lockTask.release(null);
                                }
                            });
                        }
                    });

                    // Si il a été validé
                    if (usbDevice != null) {
                        // On demande la permission USB
                        log("getUsbDevice.foundNotGranted", "Ask permission...");
                        handler.displayMessage("Vérification du device " + tmpDevice.getProductName() + "...");
                        Utils.sleep(1000);
                        // The same variable receives the permission result, so a device the user
                        // approved is still dropped if permission is denied or its name does not
                        // match.
                        usbDevice = (UsbDevice) LockableObject.start(new LockableObject.ILocked() {
                            @Override
                            public void run(final LockableObject lockTask) {

                                Utils.USBUtils.askPermission(tmpDevice, Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        try {
                                            log("getUsbDevice.foundNotGranted", "onPermissionGranted");
                                            String foundCompanionName = IngenicoDevice.getCompanionName(tmpDevice);
                                            if (foundCompanionName.equals(companionName)) {
                                                log("getUsbDevice.foundNotGranted", "SUCCESS");
                                                lockTask.release(tmpDevice);
                                            } else {
                                                final String message = "Ce terminal connecté ne correspond pas à " + device.getName() + ".\r\n<br/>Attendu : " + companionName + " - Trouvé : " + foundCompanionName;
                                                handler.question(message, "Continuer la recherche", null, new PaymentDevice.Result<Boolean>() {
                                                    @Override
                                                    public void run(Boolean param) {
                                                        lockTask.release(null);
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                        lockTask.release(null);
                                                    }
                                                });
                                            }

                                        } catch (Exception e) {
                                            log("getUsbDevice.foundNotGranted.error", e.getMessage());
                                            lockTask.release(null);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        log("getUsbDevice.foundNotGranted", "onPermissionDenied");
                                        lockTask.release(null);
                                    }
                                });
                            }
                        });
                    }

                    if (usbDevice == null) {
                        handler.displayMessage("Recherche de " + companionName + "...");
                    } else {
                        break;
                    }
                }
            }

            // Any of the first three passes that found a device returns it here, skipping the
            // paired-device pass.
            if (usbDevice != null) {
                // Détecter le terminal
                return usbDevice;
            }

            // Dernier recours : les devices USB appairés du fabricant INGENICO
            List<UsbDevice> pairedDevices = Utils.USBUtils.getPairedDevices();
            log("getUsbDevice.veryLastChance", "USB Devices : " + Utils.USBUtils.getPairedDevices().size());
            for (UsbDevice tmpDevice : pairedDevices) {
                if ("INGENICO".equals(tmpDevice.getManufacturerName())) {
                    if (tmpDevice != null) {
                        final UsbDevice pairedDevice = tmpDevice;
                        log("getUsbDevice.foundNotGranted", "Ask permission...");
                        handler.displayMessage("Vérification du device " + pairedDevice.getProductName() + "...");
                        Utils.sleep(1000);
                        // tmpDevice is reused to hold the permission result: the paired device on
                        // a name match, otherwise null.
                        tmpDevice = (UsbDevice) LockableObject.start(new LockableObject.ILocked() {
                            @Override
                            public void run(final LockableObject lockTask) {

                                Utils.USBUtils.askPermission(pairedDevice, Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        try {
                                            log("getUsbDevice.foundNotGranted", "onPermissionGranted");
                                            final String foundCompanionName = IngenicoDevice.getCompanionName(pairedDevice);
                                            if (foundCompanionName.equals(companionName)) {
                                                log("getUsbDevice.foundNotGranted", "SUCCESS");
                                                lockTask.release(pairedDevice);
                                            } else {
                                                final String message = "Ce terminal connecté ne correspond pas à " + device.getName() + ".\r\n<br/>Attendu : " + companionName + " - Trouvé : " + foundCompanionName;
                                                handler.question(message, "Continuer la recherche", null, new PaymentDevice.Result<Boolean>() {
                                                    @Override
                                                    public void run(Boolean param) {
                                                        lockTask.release(null);
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                        lockTask.release(null);
                                                    }
                                                });
                                            }

                                        } catch (Exception e) {
                                            log("getUsbDevice.foundNotGranted.error", e.getMessage());
                                            lockTask.release(null);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        log("getUsbDevice.foundNotGranted", "onPermissionDenied");
                                        lockTask.release(null);
                                    }
                                });
                            }
                        });
                    }

                    if (tmpDevice != null) {
                        // Détecter le terminal
                        return tmpDevice;
                    }

                    handler.displayMessage("Recherche de " + companionName + "...");
                    // At this point tmpDevice is null, so usbDevice stays null while later paired
                    // devices are tried.
                    usbDevice = tmpDevice;
                }
            }
        } catch (Exception e) {
            // An exception ends the search, and the method returns whatever usbDevice held at that
            // moment.
            log("getUsbDevice", e.getMessage());
        }
        return usbDevice;
    }

    /**
     * Gives one entry per companion, in companion order, with no name or permission check.
     */
    protected final List<UsbDevice> getUsbDevices() {
        List<UsbDevice> usbDevices = new ArrayList<>();
        for (PclUtilities.UsbCompanion usbCompanion : getPclUtils().getUsbCompanions()) {
            usbDevices.add(usbCompanion.getUsbDevice());
        }
        return usbDevices;
    }

    public String getCompanionName() {
        return companionName;
    }

    /**
     * The one-argument forms log the text as the key with an empty value, so the buffered line
     * holds only the timestamp.
     */
    protected void log(String text) {
        log(this.device, text, "");
    }

    protected void log(String key, Object value) {
        log(this.device, key, value);
    }

    protected static void log(PaymentDevice device, String text) {
        log(device, text, "");
    }

    /**
     * Only the value is buffered, not the key: for example, log(device, "getUsbDevice.found",
     * "SUCCESS") buffers "[<time>] SUCCESS".
     */
    protected static void log(PaymentDevice device, String key, Object value) {
        PaymentDevice.log(device, key, value);
        addLogELK(String.valueOf(value));
    }

    /**
     * By default every USB device is accepted.
     */
    protected boolean isCompatible(UsbDevice usbDevice) {
        return true;
    }

    /**
     * The first call builds the instance from the app context, the package name and
     * PAIRED_DEVICES_FILENAME; later calls return that same instance.
     */
    public static PclUtilities getPclUtils() {
        if (pclUtils == null) {
            Context context = RCTpe.getContext();
            pclUtils = new PclUtilities(context, RCTpe.getPackageName(), PAIRED_DEVICES_FILENAME);
        }

        return pclUtils;
    }

    // Début ELK

    protected static void addLogELK(String text) {
        // The timestamp comes from Utils.timeMillisFormatter and is wrapped in square brackets in
        // front of the text.
        text = "[" + Utils.timeMillisFormatter.format(new Date()) + "] " + text;
        logsELK.add(text);
    }

    /**
     * Does nothing when the buffer is empty. Otherwise it joins every line with CRLF after each
     * one, the last included, and logs them under a type such as "logs_c3.success", or
     * "logs_c3.error.timeout" for support=false and extra="timeout"; extra is ignored when support
     * is true.
     */
    protected final void sendLogsToELK(boolean support, String extra) {
        if (!logsELK.isEmpty()) {

            // Builds the text from a copy taken before the log call appends to the buffer.
            List<String> lastLogs = new ArrayList<>(logsELK);
            String separator = "\r\n";
            String logs = "";
            for (String log : lastLogs) {
                logs += log + separator;
            }
            String type = "logs_c3." + (support ? "success" : "error." + extra);
            log(type, logs);

            // Replacing the list after the log call throws away the combined entry that log just
            // appended, so the buffer starts empty.
            logsELK = new ArrayList<>();
        }
    }

    // Fin ELK

    public void abortAfterCardAcquisition(String reason) {
    }

    /**
     * From here down, the defaults report no capability: the transaction cannot be stopped,
     * stopping and aborting do nothing, no configuration or initialisation is needed, and there
     * are no extra infos to display.
     */
    public boolean canStopTransaction() {
        return false;
    }

    public void tryStopTransaction(TpeHandler handler, boolean userAsk) {
    }

    public boolean needConfigMonetique() {
        return false;
    }

    public boolean needInitialisation() {
        return false;
    }

    public List<Pair<String, String>> getInfosToDisplay() {
        return new ArrayList<>();
    }

    public abstract String getType();

    /**
     * By default no Connection is provided.
     */
    public Connection createConnection() {
        return null;
    }

    /**
     * By default the given object is returned unchanged and updateJSON reads nothing from it.
     */
    public JSONObject toJSON(JSONObject object) {
        return object;
    }

    public void updateJSON(JSONObject object) {
    }

    /**
     * Subclasses must implement these three entry points for initialisation, configuration and
     * payment.
     */
    public abstract void startInitialisation(TpeHandler handler, String afterInitMessage);

    public abstract void startConfiguration(TpeHandler handler, String afterConfigussageMessage);

    public abstract void startExecute(TpeHandler handler, PayCodes.PaymentOperation operation, long amount, Currency devise, String paymentType, String extra, PaymentDevice.Extra[] extras);

    /**
     * release, onUSBDetached and onDeleted are no-ops by default.
     */
    public void release() {
    }

    public void onUSBDetached() {

    }

    public void onDeleted() {

    }
}
