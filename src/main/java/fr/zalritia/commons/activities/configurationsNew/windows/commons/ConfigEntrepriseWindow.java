/*
 * Shows the company information as a stack of text lines, one per string returned by
 * InformationsEntrepriseActivity.getInformations, in that order.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.informations.InformationsEntrepriseActivity;

/**
 * The company page of the configuration: the shop's information on this terminal.
 */
public class ConfigEntrepriseWindow extends ConfigurationWindow {

    public ConfigEntrepriseWindow(Activity activity, ConfigurationWindowManager windowManager) {
        // The three-argument constructor gives depth 0.
        super(activity, R.string.nom_entreprise, windowManager);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The lines are read on each getView call, so changes show when the page is rebuilt. An
        // empty result leaves the page blank.
        for (String line : InformationsEntrepriseActivity.getInformations(activity)) {
            TextView text = new TextView(activity);
            text.setText(line);
            layout.addView(text);
        }
        return layout;
    }
}
