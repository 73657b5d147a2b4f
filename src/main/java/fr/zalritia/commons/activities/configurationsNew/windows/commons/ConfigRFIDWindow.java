/*
 * Shows the name of the RFID device from RFID.getDevice, or a none text when there is none. The
 * button starts AddRFIDDeviceProcess with refresh as its callback, and onResume also calls
 * refresh, so a device added while the page was away is shown on return.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.utils.AddRFIDDeviceProcess;
import fr.zalritia.core.rfid.RFID;
import fr.zalritia.core.rfid.RFIDDevice;

/**
 * The RFID reader: the one in use, and a button to add one (AddRFIDDeviceProcess).
 */
public class ConfigRFIDWindow extends ConfigurationWindow {

    /**
     * Null until getView runs, and refresh checks for that.
     */
    private TextView txtDevice;

    public ConfigRFIDWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, R.string.config_rfid, windowManager, profondeur);
        // this::refresh is the private no-argument refresh below.
        addButton(new WindowManagerButton(activity.getString(R.string.config_rfid_ajouter), v -> AddRFIDDeviceProcess.start(activity, this::refresh)));
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        txtDevice = new TextView(activity);
        layout.addView(txtDevice);
        refresh();
        return layout;
    }

    private void refresh() {
        if (txtDevice != null) {
            RFIDDevice device = RFID.getDevice();
            txtDevice.setText(device != null ? device.getName() : activity.getString(R.string.config_rfid_aucun));
        }
    }

    @Override
    public void onResume() {
        // Guarded like every other call, so it is harmless before the view exists.
        refresh();
    }
}
