/*
 * Shows a dialog that gives a device an identification, either read from the device or generated
 * and printed. Identifications can be read three ways: by a scan dialog opened from a button, by a
 * hardware scanner feeding this class through ScannerUtils or a hidden text field, or by an NFC
 * read. Each of these goes through the same steps: tag the device with a type, store the
 * identification, notify the listener and close the dialog. Generation builds an identification
 * from the device UUID, stores it on the device and prints it. The listener is notified only when
 * printing finishes, or when no printer is available.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.SelectPrinterProcess;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.DeviceWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.tpe.utils.Utils;

import java.util.UUID;

import nfc.NFC;

/*
    Popup à afficher afin de procéder à l'identification d'un périphérique.
 */
public class PopupIdentifyDevice implements BarCodeListener {

    protected Activity activity;
    private final WithIdentification device;
    private final scanPopupListener listener;
    private AlertDialog alertDialog;
    private LMBSVProgressHUD progressHUD;
    /**
     * Type recorded on the device for scanned codes. It defaults to QR_CODE and is changed only by
     * the two scan buttons, so a hardware scan made before any button is pressed is tagged as
     * QR_CODE.
     */
    private DeviceIdentification.DeviceIdentificationType currentType = DeviceIdentification.DeviceIdentificationType.QR_CODE;
    private NFC nfc;
    /**
     * When false, the two generate buttons are hidden and generateIdentification is reachable only
     * by calling it directly.
     */
    private final boolean withGeneration;
    /**
     * Last generated identification, kept in a field because the print callback and the no-printer
     * branch report it after generateIdentification has returned.
     */
    private DeviceIdentification deviceIdentification;

    public PopupIdentifyDevice(Activity activity, WithIdentification device, scanPopupListener listener) {
        this(activity, device, true, listener);
    }

    public PopupIdentifyDevice(Activity activity, WithIdentification device, boolean withGeneration, scanPopupListener listener) {
        this.activity = activity;
        this.device = device;
        this.listener = listener;
        this.withGeneration = withGeneration;
    }


    public void show() {
        LinearLayout layout;
        // Tablet and phone use different layouts, but both must contain every view id looked up
        // below.
        if (CommonsCore.isTabMode()) {
            layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.popup_identifiy_device, null, false);
        } else {
            layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.p_popup_identify_device, null, false);
        }
        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setView(layout, 0, 0, 0, 0);

        // Registers this popup as the barcode listener, so hardware scans arrive in
        // onBarCodeScanned.
        ScannerUtils scannerUtils = new ScannerUtils(this);
        scannerUtils.start(activity);

        layout.findViewById(R.id.popup_identify_device_cross).setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.POPUP_IDENTIFY_DEVICE_CROSS);
            dismiss();
        });

        layout.findViewById(R.id.identify_device_nfc).setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.POPUP_IDENTIFY_DEVICE_IDENTIFY_NFC);
            // This button only shows a progress indicator; the identification itself arrives
            // through the NFC callback started further down.
            progressHUD = new LMBSVProgressHUD(activity);
            progressHUD.showTest(activity, true);
        });

        layout.findViewById(R.id.identify_device_scan).setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_IDENTIFY_DEVICE_SCAN_QR_CODE) {
            @Override
            public void performClick(View v) {
                currentType = DeviceIdentification.DeviceIdentificationType.QR_CODE;
                AlertDialog dialog = new PopUpScanDevice(activity, PopupIdentifyDevice.this, currentType).createAlertDialog(activity);
                dialog.show();
            }
        });

        layout.findViewById(R.id.identify_device_scan_barcode).setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_IDENTIFY_DEVICE_SCAN_BARCODE) {
            @Override
            public void performClick(View v) {
                currentType = DeviceIdentification.DeviceIdentificationType.CODE_BARRE;
                AlertDialog dialog = new PopUpScanDevice(activity, PopupIdentifyDevice.this, currentType).createAlertDialog(activity);
                dialog.show();
            }
        });

        if (withGeneration) {
            layout.findViewById(R.id.popup_identify_device_generate_qrcode).setOnClickListener(onClickGenerateQRCode);
            layout.findViewById(R.id.popup_identify_device_generate_barcode).setOnClickListener(onClickGenerateBarcode);
        } else {
            layout.findViewById(R.id.popup_identify_device_generate_qrcode).setVisibility(View.GONE);
            layout.findViewById(R.id.popup_identify_device_generate_barcode).setVisibility(View.GONE);
        }

        NFC.setMessageOnCannotLaunchEnableNFC(CommonsCore.getResourceString(activity, R.string.nfc_disabled_Albert));
        // The activity is cast to NFC.ActivityListenable, so this popup can only be shown from an
        // activity of that type.
        nfc = NFC.start((NFC.ActivityListenable) activity, new ActivityListener(), new NFC.OnReceivedID() {
            @Override
            protected void run(String ID) {
                DeviceIdentification deviceIdentification = new DeviceIdentification(ID);
                // An NFC read always uses the NFC type, whatever currentType holds.
                device.setIdentificationType(DeviceIdentification.DeviceIdentificationType.NFC);
                device.setIdentification(deviceIdentification);
                listener.onIdentificationSuccess(deviceIdentification);
                dismiss();
            }
        });


        // Champ caché recevant la saisie des douchettes en mode clavier
        final EditText mydummy = layout.findViewById(R.id.dummy_for_scan);
        mydummy.setOnEditorActionListener((v, actionId, event) -> {
            // Only the ENTER key-down event ends a scan. The text is cleared afterwards so the
            // next scan does not append to the previous code, and returning true consumes the
            // event.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String barcode = v.getText().toString();
                onBarCodeScanned(barcode);
                v.setText("");
                return true;
            }
            return false;
        });

        // Focus must stay on the hidden field so that scanner keystrokes reach it.
        mydummy.requestFocus();


        // Every way of closing the dialog ends here, so NFC is stopped and any progress indicator
        // is removed exactly once per dismissal.
        alertDialog.setOnDismissListener(dialog -> {
            if(progressHUD != null){
                progressHUD.dismiss();
            }
            nfc.stop();
        });

        // Keeps the soft keyboard hidden even though the hidden field has focus.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        alertDialog.show();
    }

    private void dismiss() {
        alertDialog.dismiss();
    }


    private final View.OnClickListener onClickGenerateBarcode = v -> {
        Log_User.logClick(Log_User.Element.POPUP_IDENTIFY_DEVICE_CLICK_GENERATE_BARCODE);
        generateIdentification(DeviceIdentification.DeviceIdentificationType.CODE_BARRE);
    };
    private final View.OnClickListener onClickGenerateQRCode = v -> {
        Log_User.logClick(Log_User.Element.POPUP_IDENTIFY_DEVICE_CLICK_GENERATE_QR_CODE);
        generateIdentification(DeviceIdentification.DeviceIdentificationType.QR_CODE);
    };


    /**
     * Closes this dialog first, then builds the code. For a barcode it joins 3 UUID characters,
     * the cash id padded to 4 with "0", 5 random characters and the object id padded to 6. For
     * example, with cash id "12" and object id "42" that gives xxx + "0012" + rrrrr + "000042", 18
     * characters. A QR code uses the UUID from its tenth character onward.
     */
    public void generateIdentification(DeviceIdentification.DeviceIdentificationType deviceIdentificationType) {
        dismiss();

        // With a standard 36-character UUID, removing the hyphens leaves 32 characters, so
        // substring(9) keeps the last 23 and substring(9, 12) takes 3.
        String uuid = device.getUuid().replace("-", "");

        if (deviceIdentificationType == DeviceIdentification.DeviceIdentificationType.CODE_BARRE) {

            String idCash = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_ID);
            // Longer values are cut to their first 4 characters, for example "123456" becomes
            // "1234". Shorter values are padded afterwards.
            idCash = idCash.substring(0, Math.min(idCash.length(), 4));

            String objectStringId = GetterUtil.getString(device.getIdObject());
            objectStringId = objectStringId.substring(0, Math.min(objectStringId.length(), 6));

            String code = uuid.substring(9, 12);
            code += Utils.StringUtils.leftPad(idCash, 4, "0");
            // The first 5 characters of a random UUID are hex digits, so two generations for the
            // same device and cash register still differ.
            code += UUID.randomUUID().toString().substring(0, 5);
            code += Utils.StringUtils.leftPad(objectStringId, 6, "0");

            deviceIdentification = new DeviceIdentification(code);

        } else {
            deviceIdentification = new DeviceIdentification(uuid.substring(9));
        }
        // The identification is stored on the device before printing, so it stays assigned even if
        // printing later fails.
        device.setIdentification(deviceIdentification);
        device.setIdentificationType(deviceIdentificationType);

        progressHUD = new LMBSVProgressHUD(activity);
        progressHUD.showInView();

        // A ticket printer prints its own identification; any other device asks the user to choose
        // a printer.
        if (device instanceof LMBAbstractTicketPrinter) {

            RCSinglePrinterManager.Print((LMBAbstractTicketPrinter) device, new DeviceWrapper(device, deviceIdentificationType), callback);

        } else {
            new SelectPrinterProcess(activity, lmbAbstractTicketPrinter -> {
                // With no printer available, the identification is reported as a success anyway,
                // because it is already stored on the device.
                if (lmbAbstractTicketPrinter == null) {
                    RCToast.makeText(activity, activity.getString(R.string.aucune_imprimante_active), Toast.LENGTH_LONG);
                    progressHUD.dismiss();
                    dismiss();
                    listener.onIdentificationSuccess(deviceIdentification);
                } else {
                    RCSinglePrinterManager.Print(lmbAbstractTicketPrinter, new DeviceWrapper(device, deviceIdentificationType), callback);
                }
            });
        }


    }

    @Override
    public void onBarCodeScanned(String code) {
        // Ignores codes that arrive before show has created the dialog or after it has been
        // dismissed, so a closed popup never changes the device.
        if (alertDialog == null || !alertDialog.isShowing()) {
            return;
        }
        DeviceIdentification deviceIdentification = new DeviceIdentification(code);
        device.setIdentificationType(currentType);
        device.setIdentification(deviceIdentification);
        listener.onIdentificationSuccess(deviceIdentification);
        dismiss();
    }

    /**
     * On failure, only a message is shown and the listener is not called. The device keeps the
     * generated identification nonetheless.
     */
    private final LMBPrintingCallback callback = new LMBPrintingCallback() {
        @Override
        public void onFailed(String errorMessage) {
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.printer_printing_echec), Toast.LENGTH_LONG);
            progressHUD.dismiss();
        }

        @Override
        public void onDone() {
            progressHUD.dismiss();
            listener.onIdentificationSuccess(deviceIdentification);
        }
    };

    /**
     * Called once for each successful read, and after each generation that has printed or found no
     * printer.
     */
    public interface scanPopupListener {
        void onIdentificationSuccess(DeviceIdentification deviceIdentification);
    }
}
