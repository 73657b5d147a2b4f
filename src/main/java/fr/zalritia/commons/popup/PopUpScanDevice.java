/*
 * Builds an AlertDialog asking for a device identifier, typed or scanned with the camera, and
 * forwards it to the caller's listener. The constructor stores the activity, the listener and the
 * identification type; createAlertDialog inflates the tab or phone layout, picks QR code or
 * barcode wording from the type and wires the buttons. The popup is itself the camera's
 * BarCodeListener, so a scan only fills the text field and the user still confirms with the
 * validate button, which Enter in the field also triggers.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.logger.Log_User;

import org.apache.commons.lang3.StringUtils;

public class PopUpScanDevice extends IPopup implements BarCodeListener {

    private final Activity activity;
    private final BarCodeListener scanBarCodeListener;
    private final DeviceIdentification.DeviceIdentificationType type;

    private TextView btnValider;
    private EditText edtIdentification;
    private ImageViewColored cameraButton;

    public PopUpScanDevice(Activity activity, BarCodeListener scanBarCodeListener, DeviceIdentification.DeviceIdentificationType type) {
        this.activity = activity;
        this.scanBarCodeListener  = scanBarCodeListener;
        this.type = type;
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        this.context = context;
        View view = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.popup_scan_device : R.layout.p_popup_scan_device, null, false);
        // The cross dismisses without calling the listener.
        view.findViewById(R.id.cross).setOnClickListener(view1 -> alertDialog.dismiss());

        btnValider = view.findViewById(R.id.btnValider);
        edtIdentification = view.findViewById(R.id.edt_identification);
        TextView label = view.findViewById(R.id.label_saisie_scan_cheque_ticket);
        cameraButton = view.findViewById(R.id.img_scan_code);

        alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setView(view, 0, 0, 0, 0);
        // Back still cancels, but a tap outside the dialog does not close it.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);

        if (type == DeviceIdentification.DeviceIdentificationType.QR_CODE) {
            edtIdentification.setHint(activity.getResources().getString(R.string.qr_code));
            label.setText(activity.getResources().getString(R.string.enter_or_scan_qr_code));
        } else {
            edtIdentification.setHint(activity.getResources().getString(R.string.barcode));
            label.setText(activity.getResources().getString(R.string.enter_or_scan_code_barre));
        }

        edtIdentification.setOnEditorActionListener((v, actionId, event) -> {
            if (KeyboardUtils.pressedEnter(actionId, event)) {
                btnValider.performClick();
            }
            // Returns false so the editor's default handling still runs after the simulated click.
            return false;
        });

        cameraButton.setOnClickListener(view12 -> {
            ScannerUtils.startCamera(activity, this);
            Log_User.logClick(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_CAMERA_SCAN);
        });

        btnValider.setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_VALIDATE_QRCODE_OR_BARCODE, edtIdentification.getHint().toString());
            String uuid = edtIdentification.getText().toString();
            // Blank input is not forwarded, yet the dialog closes in both cases.
            if (StringUtils.isNotBlank(uuid)) {
                scanBarCodeListener.onBarCodeScanned(uuid);
            }
            alertDialog.dismiss();
        });

        return alertDialog;
    }

    @Override
    public void onBarCodeScanned(String barCode) {
        // Fills the field instead of forwarding, so the user can check the value before
        // validating.
        edtIdentification.setText(barCode);
    }

    /**
     * cameraButton is only set in createAlertDialog, so this must be called after it.
     */
    public void hideCameraButton() {
        cameraButton.setVisibility(View.GONE);
    }
}
