/*
 * Lists every pole device row found in the local database as one text line from its toString. When
 * the table is empty, a single none line is shown instead.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.terminalCaisse.LMBPolePeripherique;

import java.util.List;

/**
 * The devices of the shop's pole (shared printers and terminals), as known locally.
 */
public class ConfigDevicesPoleWindow extends ConfigurationWindow {

    /**
     * The depth is given by the caller, and ConfigPeriphWindow opens this page at depth 1.
     */
    public ConfigDevicesPoleWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, R.string.config_pole, windowManager, profondeur);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The select has no condition, so all rows are read, again on each getView call.
        List<LMBPolePeripherique> peripheriques = UIFront.getListOf(new LMBSimpleSelect(LMBPolePeripherique.class));
        // With an empty list the loop below adds nothing, so exactly one line is shown.
        if (peripheriques.isEmpty()) {
            TextView txt = new TextView(activity);
            txt.setText(R.string.config_pole_aucun);
            layout.addView(txt);
        }
        for (LMBPolePeripherique peripherique : peripheriques) {
            TextView txt = new TextView(activity);
            txt.setText(peripherique.toString());
            layout.addView(txt);
        }
        return layout;
    }
}
