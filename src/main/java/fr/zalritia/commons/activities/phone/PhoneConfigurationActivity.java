/*
 * Wraps a host Activity and hands the configuration screen to a ConfigurationMenuFragment.
 * getContentLayout stores the fragment and returns the view it builds, and onBackPressed then
 * forwards to that stored fragment.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationMenuFragment;

public class PhoneConfigurationActivity {
    Activity activity;
    private ConfigurationMenuFragment configurationMenuFragment;

    public PhoneConfigurationActivity(Activity activity) {
        this.activity = activity;
    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup container, ConfigurationMenuFragment configurationMenuFragment){
        this.configurationMenuFragment = configurationMenuFragment;
        return configurationMenuFragment.initConfigs(inflater, container);
    }

    /**
     * Returns true while no fragment is stored, which is the case until getContentLayout has run;
     * after that, the fragment's own answer is returned.
     */
    public final boolean onBackPressed() {
        if(configurationMenuFragment != null){
            return configurationMenuFragment.onBackPressed();
        }
        return true;
    }

    public void onDestroy() {

    }

}
