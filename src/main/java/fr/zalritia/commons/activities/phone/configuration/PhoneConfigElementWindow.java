/*
 * Makes a configuration page that only leads to other pages. Subclasses supply the sub-pages, and
 * getView asks for them on each call and turns each one into a button labelled with its lib. A tap
 * hands that page to the shared window manager, which then shows it.
 */
package fr.zalritia.commons.activities.phone.configuration;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;

import java.util.List;

/**
 * A configuration page made of other pages (getConfigurationVariableBlocWindows): one entry each,
 * opening it.
 */
public abstract class PhoneConfigElementWindow extends ConfigurationWindow {

    public PhoneConfigElementWindow(Activity activity, int libResId, ConfigurationWindowManager windowManager) {
        super(activity, libResId, windowManager);
    }

    public abstract List<ConfigurationWindow> getConfigurationVariableBlocWindows();

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The list is requested again on every getView call, and null entries are skipped, so a
        // subclass can leave out pages that do not apply.
        for (final ConfigurationWindow window : getConfigurationVariableBlocWindows()) {
            if (window == null) {
                continue;
            }
            Button entry = new Button(activity);
            entry.setText(window.getLib());
            // The content description combines a fixed prefix with the page's resource id, giving
            // each button a distinct description.
            entry.setContentDescription("config_" + window.getLibResId());
            entry.setOnClickListener(v -> windowManager.setCurrentWindow(window));
            layout.addView(entry);
        }
        // The buttons sit in a ScrollView so a long list of pages can still be reached.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }
}
