/*
 * Guides the user through registering an RFID reader with the RFID registry. Paired USB and
 * Bluetooth devices are wrapped as selectable entries, and those the registry does not already
 * hold are offered in a radio popup. The chosen entry is registered directly, after a USB
 * permission request for USB readers, or after a test connection for a typed IP and port. With
 * nothing to offer, a yes/no popup proposes opening the Bluetooth settings instead. onFinished
 * runs only once a device has actually been added, never on refusal, denial or connection failure.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.InputType;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiInputPopupNice;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.SelectableWithDrawable;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.comms.Comm;
import fr.zalritia.core.internet.utils.NetworkUtils;
import fr.zalritia.core.rfid.RFID;
import fr.zalritia.core.rfid.RFIDBasicDevice;
import fr.zalritia.core.rfid.RFIDDevice;
import fr.zalritia.core.rfid.RFIDVirtual;
import fr.zalritia.core.utils.UsbUtils;
import fr.zalritia.tpe.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddRFIDDeviceProcess {
    /**
     * Must be called on the UI thread since it builds and shows popups; context is kept by every
     * callback below to show later popups.
     */
    public static void start(final Activity context, final Runnable onFinished) {
        List<RFIDSelectable> selectables = new ArrayList<>();
        List<RFIDSelectable> toProposeList = new ArrayList<RFIDSelectable>();
        List<RFIDSelectable> alreadyRegistered = new ArrayList<RFIDSelectable>();

        // Ajouter les USB
        for (UsbDevice device : UsbUtils.getPairedDevices()) {
            // Each USB device is wrapped twice: as an RFIDBasicDevice for the registry and as the
            // raw UsbDevice, which the permission request needs later.
            selectables.add(new RFIDSelectable(new RFIDBasicDevice(device), device));
        }

        // Ajouter Bluetooth
        for (BluetoothDevice device : BluetoothUtils.getPairedDevices()) {
            selectables.add(new RFIDSelectable(new RFIDBasicDevice(device), device));
        }

        // Trier les périphériques déjà ajoutés
        for (RFIDSelectable selectable : selectables) {
            // Splits the candidates by asking the registry whether an equivalent device is already
            // registered; only unregistered ones are proposed.
            if (!RFID.hasDevice(selectable.getRfidDevice())) {
                toProposeList.add(selectable);
            } else {
                alreadyRegistered.add(selectable);
            }
        }

        // No new device found: the user is offered a jump to the Bluetooth settings to pair one,
        // and onFinished is not called on this path.
        if (toProposeList.isEmpty()) {
            YesNoPopupNice.open(context, CommonsCore.getResourceString(context, R.string.peripheriques),
                            CommonsCore.getResourceString(context, R.string.peripherique_rfid_not_found))
                    .setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean accept) {
                            if (accept) {
                                // A "no" answer just closes the popup without further action.
                                BluetoothUtils.goToBluetoothParams(context);
                            }
                        }
                    });
        } else {

            RadioPopupNice popup = new RadioPopupNice(CommonsCore.getResourceString(context, R.string.peripheriques));

            popup.setSelectableItems(toProposeList);

            // Every registration path below goes through addDevice, so onFinished fires exactly
            // where RFID.addDevice succeeds.
            popup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable choice) {
                    if (choice instanceof RFIDSelectable) {
                        RFIDSelectable selectable = (RFIDSelectable) choice;
                        RFIDDevice rfidDevice = selectable.getRfidDevice();
                        // USB entries were built from a UsbDevice, so the cast is valid here;
                        // Bluetooth entries are added without any permission step.
                        if (rfidDevice.isUSB()) {
                            addUSBDevice(rfidDevice, (UsbDevice) selectable.getDevice());
                        } else {
                            addDevice(rfidDevice);
                        }
                    } else if (choice.getId() == 1) {
                        //Entrée manuelle d'une IP
                        MultiInputPopupNice multiInputPopupNice = new MultiInputPopupNice(context.getString(R.string.parametres), 2);
                        multiInputPopupNice.setHintAsInputName(true);
                        multiInputPopupNice.setHint(context.getString(R.string.ip) + " : ", context.getString(R.string.port) + " : ");
                        // The IP field is prefilled with the local network prefix turned into a
                        // String, and the port is left empty.
                        multiInputPopupNice.setDefaultValue(NetworkUtils.getIpPrefix() + "", "");
                        multiInputPopupNice.setInputType(InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER);
                        multiInputPopupNice.setOnValidateListener(new MultiInputPopupNice.OnInputPopupValidatedListener() {
                            @Override
                            public boolean onValidated(String... values) {
                                // Values arrive in the same order as the hints: IP first, then
                                // port.
                                String ip = values[0];
                                String portString = values[1];
                                // A blank field or a port that fails to parse, for example "80a",
                                // falls through to return false; the catch also covers anything
                                // thrown while starting addNetworkDevice.
                                if (!StringUtils.isBlank(ip) && !StringUtils.isBlank(portString)) {
                                    try {
                                        int port = Integer.parseInt(portString);
                                        addNetworkDevice(ip, port);
                                        // True only once the connection attempt has been started,
                                        // not once it has succeeded; success or failure is
                                        // reported later by addNetworkDevice.
                                        return true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return false;
                            }
                        });
                        multiInputPopupNice.show(context);
                    } else if (choice.getId() == 2) {
                        // A virtual reader needs no hardware, so it is registered immediately.
                        addDevice(new RFIDVirtual());
                    }
                }

                // Registers the device and then signals completion; in the network case this runs
                // inside the worker runnable, not on the UI thread.
                private void addDevice(RFIDDevice rfidDevice) {
                    RFID.addDevice(rfidDevice);
                    onFinished.run();
                }

                private void addUSBDevice(final RFIDDevice rfidDevice, UsbDevice device) {
                    // The device is only registered once the user grants access to this specific
                    // UsbDevice.
                    UsbUtils.askPermission(context, device, new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            addDevice(rfidDevice);
                        }

                        @Override
                        public void onPermissionDenied() {
                            // On denial the radio popup is closed and nothing is registered.
                            popup.dismiss();
                        }
                    });
                }

                private void addNetworkDevice(final String ip, final int port) {
                    // The progress indicator is shown before the worker starts and dismissed at
                    // the end of the worker, whatever the outcome.
                    final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(context);
                    progressHUD.showInView();
                    // This Comm only probes that something answers at ip:port; the registered
                    // device is a separate RFIDBasicDevice built from the same address.
                    final Comm rfidComm = new Comm(ip, port);
                    // Tentative de connexion hors du thread UI
                    Utils.ThreadUtils.createAndStart(AddRFIDDeviceProcess.class, "addnetworkDevice", new Runnable() {
                        @Override
                        public void run() {
                            RFIDBasicDevice result = null;
                            try {
                                // A false return from connect and an IOException both leave result
                                // null, which triggers the error popup below.
                                if (rfidComm.connect()) {
                                    result = new RFIDBasicDevice(ip, port);
                                    addDevice(result);
                                }
                            } catch (IOException e) {
                                RFID.log(e.getMessage());
                            }
                            // The error popup is skipped if the activity is closing, and it is
                            // posted to the UI thread because this code runs on the worker.
                            if (result == null && !context.isFinishing()) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessagePopupNice.show(context, context.getString(R.string.impossible_connecteur_periph), CommonsCore.getResourceString(context, R.string.error));
                                    }
                                });
                            }
                            // The probe connection is stopped in every case, including after a
                            // successful registration.
                            rfidComm.stop();
                            progressHUD.dismiss();
                        }
                    });
                }
            });
            popup.show(context);
        }
    }

    /**
     * Radio-list entry pairing the registry-side RFIDDevice with the raw UsbDevice or
     * BluetoothDevice it came from; label and icon are computed once in the constructor.
     */
    private static class RFIDSelectable implements SelectableWithDrawable {
        private int drawableID;
        private String label;
        private Object device;
        private RFIDDevice rfidDevice;

        /**
         * Label is the device name plus a transport suffix: a USB reader named "Reader" with
         * serial "A1" shows "Reader (A1)", a Bluetooth one shows "Reader : " followed by its
         * address.
         */
        private RFIDSelectable(RFIDDevice rfidDevice, Object device) {
            this.device = device;
            this.rfidDevice = rfidDevice;
            this.drawableID = getDrawableID(rfidDevice);
            this.label = rfidDevice.getName();
            if (rfidDevice.isUSB()) {
                this.label += " (" + rfidDevice.getUsbSerialNumber() + ")";
            }
            if (rfidDevice.isBluetooth()) {
                this.label += " : " + rfidDevice.getBluetoothAddress();
            }
        }

        @Override
        public int getDrawableID() {
            return drawableID;
        }

        @Override
        public String getLabel(Context context) {
            return label;
        }

        private RFIDDevice getRfidDevice() {
            return rfidDevice;
        }

        private Object getDevice() {
            return device;
        }

        /**
         * USB takes precedence over Bluetooth; a device that is neither gets 0, meaning no icon
         * resource.
         */
        private static int getDrawableID(RFIDDevice rfidDevice) {
            if (rfidDevice.isUSB()) {
                return R.drawable.usb_logo;
            } else if (rfidDevice.isBluetooth()) {
                return R.drawable.bluetooth;
            }
            return 0;
        }

        /**
         * Every instance reports id 0, so onChoiceDone tells these entries apart from others by
         * type, not by id.
         */
        @Override
        public long getId() {
            return 0;
        }
    }
}
