/*
 * Shows a single text line with the app name and version. Taps on it are handed to
 * AboutFragment.AccessMaintenance, which decides when the maintenance menu opens.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.AboutFragment;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.CommonsCore;

/**
 * About the app: its name and version; several taps on them open the maintenance menu.
 */
public class ConfigAProposWindow extends ConfigurationWindow {

    public ConfigAProposWindow(Activity activity, ConfigurationWindowManager windowManager) {
        // The three-argument constructor gives depth 0, a page of the menu.
        super(activity, R.string.config_a_propos, windowManager);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView version = new TextView(activity);
        // The name and version are joined by one space.
        version.setText(activity.getString(R.string.appname) + " " + CommonsCore.getRoverCashVersion());
        // A new listener is made each time the view is built.
        version.setOnClickListener(new AboutFragment.AccessMaintenance(activity));
        layout.addView(version);
        return layout;
    }
}
