/*
 * Shows one text line: a connected message naming the current cash machine from MonnayeurModel, or
 * the not-connected message when there is none.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.monnayeur.MonnayeurModel;

/**
 * The cash machine: whether one is connected and which.
 */
public class ConfigMonnayeurWindow extends ConfigurationWindow {

    public ConfigMonnayeurWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, R.string.config_monnayeur, windowManager, profondeur);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView txt = new TextView(activity);
        // Read once per getView. onResume is left as the empty inherited one, so the status is not
        // refreshed while the page stays open.
        Object monnayeur = MonnayeurModel.get();
        // The machine's toString fills the format argument of the connected message.
        txt.setText(monnayeur != null ? activity.getString(R.string.config_monnayeur_connecte, monnayeur.toString()) : activity.getString(R.string.monnayeur_non_connecte));
        layout.addView(txt);
        return layout;
    }
}
