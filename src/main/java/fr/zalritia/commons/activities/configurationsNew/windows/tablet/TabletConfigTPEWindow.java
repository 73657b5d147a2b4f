/*
 * The tablet form of the payment-terminals page, adding nothing to ConfigTPEWindowNew and passing
 * the depth through.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.tablet;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigTPEWindowNew;

/**
 * The payment terminals page of the tablet configuration.
 */
public class TabletConfigTPEWindow extends ConfigTPEWindowNew {

    public TabletConfigTPEWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, windowManager, profondeur);
    }
}
