/*
 * Hosts a SauvegardesFragment: getView makes a new one and returns its view, and onDestroy passes
 * the page's destruction on to it.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.SauvegardesFragment;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;

/**
 * The backups of the shop's data (SauvegardesFragment).
 */
public class ConfigSauvegardeWindow extends ConfigurationWindow {

    public ConfigSauvegardeWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, R.string.config_sauvegardes, windowManager);
    }

    /**
     * Holds only the latest fragment, because each getView replaces it, so only that one gets
     * onDestroy.
     */
    private SauvegardesFragment fragment;

    @Override
    public View getView() {
        fragment = new SauvegardesFragment(activity);
        return fragment.getView();
    }

    @Override
    public void onDestroy() {
        // Null when the view was never built.
        if (fragment != null) {
            fragment.onDestroy();
        }
    }
}
