/*
 * Lets the user pick a device in an AlertDialog from a spinner, or identify one directly by
 * barcode or NFC. Barcodes can come from the camera or from a scanner that types into a hidden
 * field. show() builds the dialog and wires every input. Each identifier path goes through
 * searchDevice, which resolves the device by lookup rather than from the list and closes the
 * dialog only on a match. The validate button instead reports the spinner choice or the first list
 * entry. NFC reading starts in show() and stops when the dialog is dismissed, whatever the cause.
 */
package fr.zalritia.commons.popup;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.activity.ActivityListener;

import java.util.List;

import nfc.NFC;

public class SelectDevicePopup<T extends WithIdentification> implements BarCodeListener {

    /**
     * Created by show(). onBarCodeScanned and the NFC callback dismiss it, so show() must run
     * before any identifier can arrive.
     */
    private AlertDialog alertDialog;
    private final OnDeviceSelectedListener listener;
    private Spinner spinnerDevices;
    /**
     * Must hold at least one device: validation falls back to the first entry, and searchDevice
     * inspects that entry's type.
     */
    private final List<T> devices;
    /**
     * Optional pre-selection. Null leaves the spinner on its first entry.
     */
    private final T selectedDevice;
    private final boolean cancellable;
    private final String title;
    private NFC nfc;

    private final NFC.ActivityListenable listenable;

    public interface OnDeviceSelectedListener<T extends WithIdentification> {
        void onDeviceSelected(T selectedDevice);
    }

    public SelectDevicePopup(NFC.ActivityListenable listenable, List<T> listPaieDevices, OnDeviceSelectedListener onDeviceSelectedListener) {
        this(listenable, CommonsCore.getResourceString(listenable.getActivity(), R.string.select_payment_device), listPaieDevices, onDeviceSelectedListener);
    }

    public SelectDevicePopup(NFC.ActivityListenable listenable, String title, List<T> listPaieDevices, OnDeviceSelectedListener onDeviceSelectedListener) {
        this(listenable, title, listPaieDevices, true, onDeviceSelectedListener);
    }

    public SelectDevicePopup(NFC.ActivityListenable listenable, String title, List<T> devices, boolean cancellable, OnDeviceSelectedListener onDeviceSelectedListener) {
        this(listenable, title, devices, null, cancellable, onDeviceSelectedListener);
    }

    public SelectDevicePopup(NFC.ActivityListenable listenable, String title, List<T> devices, T selectedDevice, boolean cancellable, OnDeviceSelectedListener onDeviceSelectedListener) {
        this.listenable = listenable;
        this.devices = devices;
        this.title = title;
        this.selectedDevice = selectedDevice;
        this.cancellable = cancellable;
        listener = onDeviceSelectedListener;
    }

    public void show() {
        // Tablet mode and phone mode inflate different layouts; both must provide every view id
        // looked up below.
        LinearLayout ll_layout = (LinearLayout) listenable.getActivity().getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.select_device_popup : R.layout.p_select_device_popup, null, false);

        alertDialog = new AlertDialog.Builder(listenable.getActivity()).create();
        alertDialog.setView(ll_layout, 0, 0, 0, 0);

        spinnerDevices = (Spinner) ll_layout.findViewById(R.id.spinner_list_imprimantes);
        initSpinnerLstImprimantes();
        new ScannerUtils(this).start(listenable.getActivity());
        ((TextView) ll_layout.findViewById(R.id.popup_title)).setText(title);
        ll_layout.findViewById(R.id.search_bar_code_scan).setOnClickListener(
                view -> ScannerUtils.startCamera(listenable.getActivity(), this)
        );

        if (cancellable) {
            ll_layout.findViewById(R.id.cross).setOnClickListener((v) -> {
                Log_User.logClick(Log_User.Element.POPUP_SELECT_DEVICE_CROSS);
                KeyboardUtils.hideKeyboard(listenable.getActivity(), v);
                alertDialog.dismiss();
            });
        } else {
            ll_layout.findViewById(R.id.cross).setVisibility(View.GONE);
        }

        EditText dummyEditForScan = (EditText) ll_layout.findViewById(R.id.dummy_for_scan);
        // Catches a scanner that types the code and ends with Enter. Only the ACTION_DOWN Enter
        // event triggers a lookup, and the field is cleared so the next scan starts empty. Other
        // editor actions return false and keep their default handling.
        dummyEditForScan.setOnEditorActionListener((textView, actionId, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String s = textView.getText().toString();
                onBarCodeScanned(s);
                textView.setText("");
                return true;
            }
            return false;
        });
        // Focus goes to the hidden field so scanner keystrokes land there without a tap.
        dummyEditForScan.requestFocus();

        ll_layout.findViewById(R.id.validate).setBackground(RCCommons.getColoredDrawable(listenable.getActivity(), R.drawable.dr_arrondi_bot_green));
        ll_layout.findViewById(R.id.validate).setOnClickListener((v) -> {
            // With a single device the spinner has no adapter, so getSelectedItem() is null and
            // devices.get(0), the only device, is used.
            Object selected = spinnerDevices.getSelectedItem() != null ? spinnerDevices.getSelectedItem() : devices.get(0);
            Log_User.logClick(Log_User.Element.POPUP_SELECT_DEVICE_VALIDATE, selected.toString());
            KeyboardUtils.hideKeyboard(listenable.getActivity(), v);
            alertDialog.dismiss();
            // The dialog is dismissed before the listener runs, so the listener may open another
            // dialog.
            listener.onDeviceSelected((WithIdentification) selected);
        });

        // Each NFC ID read goes through the same lookup as a scanned barcode.
        nfc = NFC.start(listenable, new ActivityListener(), new NFC.OnReceivedID() {
            @Override
            protected void run(String data) {
                searchDevice(new DeviceIdentification(data));
            }
        });
        // Reading continues after the first ID, so an unknown tag does not end NFC listening while
        // the popup is still open.
        nfc.setStopAfterRead(false);

        KeyboardUtils.hideKeyboard(listenable.getActivity());
        // Keeps the soft keyboard hidden even though the hidden field holds focus.
        listenable.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Stops NFC however the dialog closes: cross, validation, a found device, or cancel.
        alertDialog.setOnDismissListener((a_dialog) -> {
            nfc.stop();
        });
        // When not cancellable, back and outside touches are ignored and the cross is hidden. That
        // leaves validation or a matching identifier as the only ways out.
        alertDialog.setCancelable(cancellable);
        alertDialog.setCanceledOnTouchOutside(cancellable);
        alertDialog.show();
    }

    @Override
    public void onBarCodeScanned(String device) {
        searchDevice(new DeviceIdentification(device));
    }

    /**
     * The first list entry decides the lookup: printers go through LMBPrinterUtils, anything else
     * through RCPaymentDevice.Utils. A null result does nothing, so the dialog stays open for
     * another scan.
     */
    private void searchDevice(DeviceIdentification deviceIdentification) {
        WithIdentification d;
        if (devices.get(0) instanceof LMBAbstractTicketPrinter){
            d = LMBPrinterUtils.get(deviceIdentification);
        } else {
            d = RCPaymentDevice.Utils.get(deviceIdentification);
        }

        if (d != null) {
            alertDialog.dismiss();
            listener.onDeviceSelected(d);
        }
    }


    /**
     * Fills the spinner only when there are two or more devices. With one device, the spinner
     * keeps its layout visibility and gets no adapter.
     */
    private void initSpinnerLstImprimantes() {
        if (devices.size() > 1) {
            spinnerDevices.setVisibility(View.VISIBLE);
            LMBAdvancedSpinnerAdapter adapterRC = new LMBAdvancedSpinnerAdapter(devices);
            spinnerDevices.setAdapter(adapterRC);

            if (selectedDevice != null) {
                // The loop has no break, so if several entries equal selectedDevice, the last one
                // stays selected.
                for (int i = 0; i < devices.size(); i++) {
                    WithIdentification o = devices.get(i);
                    if (o.equals(selectedDevice)) {
                        spinnerDevices.setSelection(i);
                    }
                }
            }
        }
    }
}
