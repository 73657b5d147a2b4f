/*
 * Shows one block per payment terminal, built by ConfigTPEViewGenerator into a vertical container
 * inside a scroll view. The add button runs AddTPEProcess. Its result is saved, made favourite if
 * none exists yet, and the list is rebuilt. Each block's callback also rebuilds the whole list, so
 * the list always follows RCPaymentDevice.Utils.getPaymentDevices. devicesContainer is the state
 * shared by getView and refreshDevices.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.core.device.RCPaymentDevice;

/**
 * The payment terminals: one block per terminal (ConfigTPEViewGenerator: connection, test,
 * favourite, removal) and a button to add one (AddTPEProcess).
 */
public abstract class ConfigTPEWindowNew extends ConfigurationWindow {

    /**
     * Callback type that hands over the device whose data changed.
     */
    public interface dataSetChangedListener {
        void notifyDataSetChanged(RCPaymentDevice device);
    }

    /**
     * Null before getView, so refreshDevices returns at once until then.
     */
    private LinearLayout devicesContainer;

    public ConfigTPEWindowNew(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, R.string.config_tpe, windowManager, profondeur);
        addButton(new WindowManagerButton(activity.getString(R.string.config_add_new_tpe), v -> AddTPEProcess.AddTPEProcess(activity, device -> {
            device.saveDevice();
            // The first terminal added becomes the favourite, and later ones leave the favourite
            // as it is.
            if (!RCPaymentDevice.Utils.hasFavori()) {
                RCPaymentDevice.Utils.setFavori(device);
            }
            refreshDevices();
        })));
    }

    @Override
    public View getView() {
        devicesContainer = new LinearLayout(activity);
        devicesContainer.setOrientation(LinearLayout.VERTICAL);
        // The container is filled before it is wrapped in the scroll view.
        refreshDevices();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(devicesContainer);
        return scroll;
    }

    protected void refreshDevices() {
        // A terminal added before the view exists is still saved, and it shows once the view is
        // built.
        if (devicesContainer == null) {
            return;
        }
        // Clears and rebuilds from the saved devices each time, rather than patching single
        // blocks.
        devicesContainer.removeAllViews();
        for (RCPaymentDevice device : RCPaymentDevice.Utils.getPaymentDevices()) {
            devicesContainer.addView(new ConfigTPEViewGenerator(activity, device, changed -> refreshDevices()).generateTpeConfigurationView());
        }
    }
}
