/*
 * Builds a device-selection row. A spinner lists device labels, and a device can also be
 * identified three ways: the camera scan button, scanned text ending in Enter typed into a focused
 * EditText, and NFC reads. Each path leads into searchDevice. It resolves the id with the printer
 * lookup or the payment-device lookup, chosen by the type of the first list entry. It then moves
 * the spinner to the matching entry and notifies the callback. initView must run before
 * requestFocus or any scan result, because the spinner and the EditText are assigned there.
 * Subclasses can swap layout and view ids by overriding getViewHolder.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.activity.ActivityListener;

import java.util.ArrayList;
import java.util.List;

import nfc.NFC;

public class SelectDeviceViewItem<DEVICE extends WithIdentification> implements BarCodeListener {
    private NFC.ActivityListenable listenable;
    private NFC nfc;
    private List<DEVICE> devices;
    /**
     * Preselected in the spinner only when the list contains an entry equal to it.
     */
    private DEVICE defaultDevice;

    private OnDeviceSelected onDeviceSelected;
    private Spinner spinnerDevices;
    private EditText dummyForScan;


    private SelectedPrinterViewHolder viewHolder;

    public interface OnDeviceSelected<DEVICE extends WithIdentification> {
        void selectedDevice(DEVICE device);
    }

    public SelectDeviceViewItem(NFC.ActivityListenable _listenable, List<DEVICE> _devices, DEVICE _defaultDevice, OnDeviceSelected _onDeviceSelected) {
        listenable = _listenable;
        devices = _devices;
        defaultDevice = _defaultDevice;
        onDeviceSelected = _onDeviceSelected;
        // Called from the constructor, so an override of getViewHolder runs before any subclass
        // fields are initialized and must not depend on them.
        viewHolder = getViewHolder();
    }

    protected SelectedPrinterViewHolder getViewHolder(){
        return new SelectedPrinterViewHolder();
    }

    public View initView(ViewGroup parent) {
        Context ctx = parent.getContext();
        View vItem = LayoutInflater.from(ctx).inflate(viewHolder.getLayoutResId(), parent, false);

        new ScannerUtils(SelectDeviceViewItem.this).start(listenable.getActivity());

        vItem.findViewById(viewHolder.getScanResId()).setOnClickListener(view -> {
            ScannerUtils.startCamera(listenable.getActivity(), SelectDeviceViewItem.this);
        });

        spinnerDevices = vItem.findViewById(viewHolder.getSpinnerResId());
        initSpinnerDevices();

        dummyForScan = vItem.findViewById(viewHolder.getDummyForScan());

        // Only an Enter key-down counts as the end of a scan. The text is cleared after the lookup
        // so the next scan starts empty, and every other event returns false for default handling.
        dummyForScan.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                SelectDeviceViewItem.this.onBarCodeScanned(v.getText().toString());
                v.setText("");
                return true;
            }
            return false;
        });

        // Focus goes to this field so that scanned text typed as keystrokes lands here.
        dummyForScan.requestFocus();

        nfc = NFC.start(listenable, new ActivityListener(), new NFC.OnReceivedID() {
            @Override
            protected void run(String id) {
                searchDevice(new DeviceIdentification(id));
            }
        });
        nfc.setStopAfterRead(false);

        KeyboardUtils.hideKeyboard(listenable.getActivity());

        return vItem;
    }

    public void requestFocus(){
        dummyForScan.requestFocus();
    }


    private void initSpinnerDevices() {
        // The spinner gets an adapter and is shown only with two or more devices; with one device
        // it keeps its layout visibility and has no entries.
        if (devices.size() > 1) {
            List<Object> labels = new ArrayList<>();
            for (DEVICE device : devices) {
                // Each wrapper's toString returns the device label, so the adapter shows labels
                // while a spinner position still maps to the same index in devices.
                labels.add(new Object() {
                    @Override
                    public String toString() {
                        return device.getLabel();
                    }
                });
            }
            spinnerDevices.setVisibility(View.VISIBLE);
            spinnerDevices.setAdapter(new LMBAdvancedSpinnerAdapter(labels));
            if (devices.contains(defaultDevice)) {
                // Labels were built in list order, so the device's list index is also its spinner
                // position.
                spinnerDevices.setSelection(devices.indexOf(defaultDevice), false);
            }
            spinnerDevices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    DEVICE identification = devices.get(i);
                    onDeviceSelected.selectedDevice(identification);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    @Override
    public void onBarCodeScanned(String barcode) {
        searchDevice(new DeviceIdentification(barcode));
    }


    /**
     * Needs a non-empty device list, since the first entry decides which lookup is used: printers
     * when it is an LMBAbstractTicketPrinter, payment devices otherwise.
     */
    private void searchDevice(DeviceIdentification searched) {
        WithIdentification deviceIdentity;
        if (devices.get(0) instanceof LMBAbstractTicketPrinter) {
            deviceIdentity = LMBPrinterUtils.get(searched);
        } else {
            deviceIdentity = RCPaymentDevice.Utils.get(searched);
        }
        if (deviceIdentity != null) {
            // Selects the first list entry equal to the resolved identity. The callback below then
            // gets the looked-up object, and it runs even when no list entry matched.
            for (int index = 0; index < devices.size(); index++) {
                if (devices.get(index).equals(deviceIdentity)) {
                    spinnerDevices.setSelection(index);
                    break;
                }
            }
            onDeviceSelected.selectedDevice(deviceIdentity);
        } else {
            // An unresolved id changes nothing and only shows the printer_no_identity message
            // through RCToast.
            RCToast.makeText(listenable.getActivity(), CommonsCore.getResourceString(listenable.getActivity(), R.string.printer_no_identity), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Supplies the layout and view ids that initView looks up; a subclass returned from
     * getViewHolder can override them to reuse the logic with another layout.
     */
    public static class SelectedPrinterViewHolder {
        protected int getLayoutResId() {
            return R.layout.select_device_view_item;
        }

        public int getScanResId() {
            return R.id.search_bar_code_scan;
        }

        public int getSpinnerResId() {
            return R.id.spinner_list_imprimantes;
        }

        public int getDummyForScan() {
            return R.id.dummy_for_scan;
        }
    }
}
