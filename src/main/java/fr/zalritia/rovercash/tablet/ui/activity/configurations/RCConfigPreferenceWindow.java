/*
 * Builds the preferences menu as a scrolling column of buttons, one per window returned by
 * getConfigurationVariableBlocWindows. Tapping a button makes the configuration window manager
 * show that window. The column is rebuilt on each getView call.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences.PreferencesGenerales;

/**
 * Preferences menu: one entry per preferences window (PreferencesGenerales), each opening its
 * window in the configuration screen.
 */
public class RCConfigPreferenceWindow extends ConfigurationWindow implements PreferencesGenerales {

    public RCConfigPreferenceWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, R.string.preferences, windowManager);
    }

    @Override
    public View getView() {
        Activity activity = getActivity();
        ConfigurationWindowManager windowManager = getWindowManager();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The buttons follow the order of the returned windows, and each button is labelled with
        // its window's getLib.
        for (final ConfigurationWindow window : getConfigurationVariableBlocWindows(activity, windowManager)) {
            Button entry = new Button(activity);
            entry.setText(window.getLib());
            // Each listener holds its own loop window, so a tap opens the window of that entry and
            // not the last one.
            entry.setOnClickListener(v -> windowManager.setCurrentWindow(window));
            list.addView(entry);
        }
        // Wrapped in a ScrollView so that a long list of entries can be scrolled.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        return scroll;
    }
}
